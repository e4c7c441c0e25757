/*
 * The picker's two source lists, each carrying its display label.
 */
package com.example.hutaoappv1.ui.screens

internal enum class BbsBookCardSourceTab(
  public val label: String,
) {
  HISTORY("阅读历史"),
  BOOKSHELF("书架列表"),
  ;
}
