package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.ChapterInfo
import kotlin.comparisons.compareValues

// Orders chapters by their article sort index.
class ChapterArticleSortComparator<T>: Comparator<T> {
  /**
   * Casts both arguments to ChapterInfo, so sorting any other element type throws
   * ClassCastException.
   */
  public override fun compare(a: T, b: T): Int =
    compareValues((a as ChapterInfo).articleSort, (b as ChapterInfo).articleSort)
}
