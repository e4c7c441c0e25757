/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package com.example.hutaoappv1.ui.reader.dp

fun <T> DpReplyItemsContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index: Int ->
            contentType(items[index])
        }
