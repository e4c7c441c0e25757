package com.example.hutaoappv1.ui.screens

class ItemKeyLookup(
  private val `$key`: (Any) -> Any,
  private val `$items`: List<Any>,
): Function1<Int, Any?> {
  /**
   * Throws IndexOutOfBoundsException when index is outside the list.
   */
  public override operator fun invoke(index: Int): Any? = `$key`(`$items`.get(index))
}
