/*
 * Click action for a book row: stores the chosen candidate in shared state and moves the picker to
 * the chapter step.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class BbsBookCardSelectAction(
  private val `$item`: BbsBookCardCandidate,
  private val `$selectedBook`: MutableState<BbsBookCardCandidate?>,
  private val `$currentStep`: MutableState<BbsBookCardPickerStep?>,
): Function0<Unit> {
  public override operator fun invoke() {
    `$selectedBook`.value = `$item`
    `$currentStep`.value = BbsBookCardPickerStep.PICK_CHAPTER
  }
}
