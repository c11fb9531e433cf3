/*
 * Orders conversation messages by ascending viewOrder and breaks ties with a case-insensitive
 * comparison of replyTo.
 */
package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.ConversationMessage;

import java.util.Comparator;

public class ConversationMessageComparator implements Comparator<ConversationMessage> {
    @Override
    public int compare(ConversationMessage o1, ConversationMessage o2) {
        int res = Integer.compare(o1.viewOrder, o2.viewOrder);

        if (res == 0) {
            res = o1.replyTo.compareToIgnoreCase(o2.replyTo);
        }

        return res;
    }
}
