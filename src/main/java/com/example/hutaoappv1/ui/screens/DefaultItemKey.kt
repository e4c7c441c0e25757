package com.example.hutaoappv1.ui.screens

// Default content type for list items: none.
object DefaultItemKey: Function1<Any?, Any?> {
  /**
   * Returns null for every item, whatever its value.
   */
  public override operator fun invoke(item: Any?): Any? = null
}
