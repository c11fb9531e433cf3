package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.AttachmentFolder;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of attachments folders.
 * It sorts folders by name.
 * </p>
 *
 */
public class AttachmentFolderComparator implements Comparator<AttachmentFolder> {
    @Override
    public int compare(AttachmentFolder o1, AttachmentFolder o2) {
        // Case is ignored, so "Board" and "board" tie and keep their input order in a stable sort.
        return o1.name.compareToIgnoreCase(o2.name);
    }
}
