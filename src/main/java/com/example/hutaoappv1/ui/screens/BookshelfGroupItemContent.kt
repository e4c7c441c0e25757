/*
 * Draws the group strip row for one lazy-list index and, on click, passes that group's id and name
 * to the navigation callback.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** items(..., key, contentType) 负载 lambda 编译生成的匿名类，对应 `{ GroupStripRow(it, ...) }` */
internal class BookshelfGroupItemContent(
    private val items: List<*>,
    private val onNavigateToGroupDetail: (groupId: Int, groupName: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry must be a BookshelfGroup, or the cast throws ClassCastException.
        val group = items[index] as BookshelfGroup
        GroupStripRow(
            group = group,
            onClick = { onNavigateToGroupDetail(group.groupId, group.groupName) },
        )
    }
}
