/*
 * Renders one row of the book list. It casts the indexed item to a BbsBookCardCandidate and gives
 * the row a click action, remembered per item, that writes the selected-book and step states. A
 * divider follows every row.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.ui.theme.divider

class BbsBookCardSourceItemContent internal constructor(
  private val `$items`: List<Any>,
  private val `$selectedBook`: MutableState<BbsBookCardCandidate?>,
  private val `$currentStep`: MutableState<BbsBookCardPickerStep?>,
) {
  @Composable
  public operator fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
  ) {
    // The cast throws ClassCastException if an item is not a BbsBookCardCandidate.
    val item: BbsBookCardCandidate = `$items`.get(index) as BbsBookCardCandidate
    // selected is fixed at false, so no book row is ever highlighted.
    BbsBookCardSourceRow(
      item = item,
      selected = false,
      onClick = remember(item) { BbsBookCardSelectAction(item, `$selectedBook`, `$currentStep`) }
    )
    HorizontalDivider(color = divider)
  }
}
