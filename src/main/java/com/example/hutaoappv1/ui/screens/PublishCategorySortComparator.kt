/*
 * Orders PublishCategoryItem values ascending by sortOrder through compareValues, so equal
 * sortOrder values compare as zero.
 */
package com.example.hutaoappv1.ui.screens

private class PublishCategorySortComparator : Comparator<PublishCategoryItem> {
    override fun compare(a: PublishCategoryItem, b: PublishCategoryItem): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
