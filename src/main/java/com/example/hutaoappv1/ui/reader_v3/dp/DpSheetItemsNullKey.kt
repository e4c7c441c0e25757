/*
 * An index-to-key function for the sheet that yields null for every index.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

object DpSheetItemsNullKey:(@JvmSuppressWildcards Int) -> Any? by {null}
