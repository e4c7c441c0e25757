/*
 * Renders one grouped row in a lazy list by unpacking the pair at the index into a quoted post and
 * an optional handle user for DpGroupItem.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SheetGroupContent(
    private val items: List<Any>,
    private val textColor: Color,
    private val subTextColor: Color,
    private val bgColor: Color,
    private val vm: DpViewModel,
    private val onOpenUserProfile: (Long) -> Unit
) {

    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int
    ) {
        // The cast checks only that the item is a Pair, and the element types are not verified by
        // it.
        @Suppress("UNCHECKED_CAST")
        val (quotedPost, handleUser) = items[index] as Pair<DpItem, DpItem?>
        DpGroupItem(
            quotedPost = quotedPost,
            handleUser = handleUser,
            textColor = textColor,
            subTextColor = subTextColor,
            bgColor = bgColor,
            vm = vm,
            onOpenUserProfile = onOpenUserProfile
        )
    }
}
