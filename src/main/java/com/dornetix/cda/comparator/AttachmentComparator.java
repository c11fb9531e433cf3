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
            // Priority is compared numerically.
            res = Integer.compare(o1.priority, o2.priority);

            if (res == 0) {
                res = o1.name.compareToIgnoreCase(o2.name);
            }
        }

        return res;
    }
}
