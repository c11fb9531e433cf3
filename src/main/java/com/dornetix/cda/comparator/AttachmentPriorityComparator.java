package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.Attachment;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of attachments.
 * It sorts attachments by priority, then by name.
 * </p>
 *
 */
public class AttachmentPriorityComparator implements Comparator<Attachment> {
    @Override
    public int compare(Attachment o1, Attachment o2) {
        // Priority is compared numerically; ties fall back to a case-insensitive
        // name order.
        int res = Double.compare(o1.priority, o2.priority);

        if (res == 0) {
            res = o1.name.compareToIgnoreCase(o2.name);
        }

        return res;
    }
}
