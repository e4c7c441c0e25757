/*
 * Orders categories ascending by sortOrder; equal values compare as zero.
 */
package com.example.hutaoappv1.ui.screens

internal class `BbsCategorySortComparator` : Comparator<BbsCategoryItem> {
    override fun compare(a: BbsCategoryItem, b: BbsCategoryItem): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
