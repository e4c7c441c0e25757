/*
 * Orders category items ascending by sortOrder, the same rule as the category comparator.
 */
package com.example.hutaoappv1.ui.screens

internal class `BbsChannelSortComparator` : Comparator<BbsCategoryItem> {
    override fun compare(a: BbsCategoryItem, b: BbsCategoryItem): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
