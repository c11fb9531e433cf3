package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.SearchResult;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of elements found via search,
 * by record type and then by occurrence.
 * </p>
 *
 */
public class SearchResultComparator implements Comparator<SearchResult> {
    @Override
    public int compare(SearchResult o1, SearchResult o2) {
        if (o1.recType != o2.recType) {
            // Ascending by recType, then occurrence; subtraction is only correct while the
            // difference fits in an int.
            return o1.recType - o2.recType;
        }
        else {
            return o1.occurrence - o2.occurrence;
        }
    }
}
