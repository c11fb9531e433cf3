/*
 * Static arrays of attribute resource ids, one for each kind of view; the order of the ids fixes
 * each attribute's position within its array.
 */
package com.dornetix.cda;

import com.dornetix.cda3.R;

public final class AttrIds {
    public static final int[] attrsToolbar = {R.attr.multiChoice};
    public static final int[] attrsButton = {R.attr.backgroundTint, R.attr.srcCompat};
    public static final int[] attrsCard = {R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding, R.attr.contentPadding};
    public static final int[] attrsTint = {R.attr.tint};
    public static final int[] attrsIcon = {R.attr.icon};
}
