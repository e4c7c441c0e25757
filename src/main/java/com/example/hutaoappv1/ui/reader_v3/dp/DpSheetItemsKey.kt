/*
 * Maps a lazy-list index to key of the (parent, reply) pair at idx.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

class DpSheetItemsKey(
    private val key: (Any) -> Any,private val items: List<Pair<DpItem, DpItem?>>) : (@JvmSuppressWildcards Int) -> Any by { idx ->
                key(items[idx])
            }
