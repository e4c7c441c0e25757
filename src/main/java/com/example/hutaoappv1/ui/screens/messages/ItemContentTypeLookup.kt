/*
 * Adapts a per-session content-type function to the index-based lambda a lazy list expects.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImSessionEntity

internal class ForwardTargetLazyItemContentType(
    private val contentType: (ImSessionEntity) -> Any?,
    private val targetsList: List<ImSessionEntity>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(targetsList[index])
}
