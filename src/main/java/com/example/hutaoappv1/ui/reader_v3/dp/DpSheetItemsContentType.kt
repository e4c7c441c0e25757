/*
 * Maps a lazy-list index to contentType applied to the (parent, reply) pair at that index.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

class DpSheetItemsContentType(
    private val contentType: (Any) -> Any,private val items: List<Pair<DpItem, DpItem?>>) : (@JvmSuppressWildcards Int) -> Any by { idx ->
                contentType(items[idx])
            }
