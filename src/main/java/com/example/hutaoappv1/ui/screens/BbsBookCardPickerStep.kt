/*
 * The picker's two stages: choose a book, then a chapter.
 */
package com.example.hutaoappv1.ui.screens

internal enum class BbsBookCardPickerStep {
  PICK_BOOK,
  PICK_CHAPTER,
  ;
}
