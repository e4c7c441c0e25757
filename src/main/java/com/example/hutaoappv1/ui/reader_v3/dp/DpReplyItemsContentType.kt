/*
 * Maps a lazy-list index to contentType applied to the DpItem at that index.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

class DpReplyItemsContentType(private val contentType: (Any) -> Any,private val items: List<DpItem>) : (@JvmSuppressWildcards Int) -> Any by { idx ->
                contentType(items[idx])
            }
