/*
 * Maps a lazy-list index to key(items[idx]); idx must be within items.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

class DpReplyItemsKey(private val key: (Any) -> Any,private val items: List<DpItem>) : (@JvmSuppressWildcards Int) -> Any by { idx ->
                key(items[idx])
            }
