package com.example.hutaoappv1.ui.screens

// Default content type for indexed list items: none.
class IndexedNullItemKey(
  private val `$items`: List<Any>,
): Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? {
    // The list read still throws for an out-of-range index even though the result is unused.
    `$items`.get(index)
    return null
  }
}
