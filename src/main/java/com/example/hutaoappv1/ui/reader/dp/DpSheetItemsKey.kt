/*
 * Turns a per-item key lambda into a key lookup by list index.
 */
package com.example.hutaoappv1.ui.reader.dp

fun <T> DpSheetItemsKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index: Int -> key(items[index]) }
