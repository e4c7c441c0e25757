/*
 * Checks that a chapter is loaded, runs the group-add request on the IO dispatcher in the given
 * scope, then reports success or failure through onResult and dismisses only on success.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Adds the current chapter to the group; the group stays marked as selected while the request runs.
internal class AddToGroupClickAction(
    private val viewModel: ReaderViewModel,
    private val onResult: (Boolean, String) -> Unit,
    private val group: ReaderBookshelfGroup,
    private val scope: CoroutineScope,
    private val selectedGroupId: MutableState<Int?>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // If the article data is missing, this falls back to 0, which the check below rejects
        // before any request is made.
        val articleId = viewModel.articleData?.articleId?.toInt() ?: 0
        if (articleId <= 0) {
            onResult(false, "章节信息未加载")
            return
        }
        selectedGroupId.value = group.groupId
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                addReaderArticleToGroup(group.groupId, articleId)
            }
            // This is cleared whether or not the add succeeded, so a failed request leaves no
            // group marked.
            selectedGroupId.value = null
            onResult(ok, if (ok) "已加入「${group.groupName}」" else "加入分组失败")
            if (ok) {
                onDismiss()
            }
        }
    }
}
