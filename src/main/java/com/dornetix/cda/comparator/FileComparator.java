package com.dornetix.cda.comparator;

import java.io.File;
import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of files or folders.
 * The directories come before the files, items are sorted in ascending alphabetical order.
 * </p>
 *
 */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
        // Files of the same kind use a case-sensitive name order, so "Zeta" sorts before "alpha".
        if (o1.isDirectory() == o2.isDirectory()) {
            return o1.getName().compareTo(o2.getName());
        }
        else {
            return o1.isDirectory() ? -1 : 1;
        }
    }
}
