/*
 * Gives every ranking row the same null content type, and indexes outside items throw.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.RankItem

internal class RankingListItemType(
    private val items: List<RankItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null // 默认类型
    }
}
