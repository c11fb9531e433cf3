package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.Attachment;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of attachments.
 * It sorts attachments by extension, then by priority, then by name.
 * </p>
 *
 */
public class AttachmentComparator implements Comparator<Attachment> {
    @Override
    public int compare(Attachment o1, Attachment o2) {
        int res = o1.extension.compareToIgnoreCase(o2.extension);

        if (res == 0) {
            // Priority is compared as text, not as a number, so 10 sorts before 9 because "1"
            // comes before "9".
            res = String.valueOf(o1.priority).compareTo(String.valueOf(o2.priority));

            if (res == 0) {
                res = o1.name.compareToIgnoreCase(o2.name);
            }
        }

        return res;
    }
}
