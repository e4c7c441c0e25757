/*
 * Maps a list position to a content type by applying the given per-item lambda to items[index].
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.im.repository.ImGroupApplyItem

class GroupApplyContentTypeFunction(
    private val contentType: (ImGroupApplyItem) -> Any?,
    private val items: List<ImGroupApplyItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
