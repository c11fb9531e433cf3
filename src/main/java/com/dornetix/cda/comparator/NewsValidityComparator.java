package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.News;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of news.
 * It sorts news by validity date, newest first.
 * </p>
 *
 */
public class NewsValidityComparator implements Comparator<News> {
    @Override
    public int compare(News o1, News o2) {
        // Null entries sort before all others; the arguments are then swapped so later validity
        // dates come first.
        if (o1 == null && o2 == null) {
            return 0;
        }
        else if (o1 == null) {
            return -1;
        }
        else if (o2 == null) {
            return 1;
        }
        else {
            return o2.validityDate.compareTo(o1.validityDate);
        }
    }
}
