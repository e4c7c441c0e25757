/*
 * Adapts an (index, item) key function to the index-only form that lazy lists take.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.RankItem

internal class RankingListItemKey(
    private val key: (Int, RankItem) -> Any,
    private val items: List<RankItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
