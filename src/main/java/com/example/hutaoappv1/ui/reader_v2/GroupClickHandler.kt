/*
 * Adds the chapter on screen to one bookshelf group when it is invoked as a click callback. It
 * reads the article id from the view model and rejects an unloaded chapter at once. Otherwise it
 * marks the group busy through the shared selectedGroupId state and runs the add on the IO
 * dispatcher. It then clears the mark, reports the outcome through onResult and, only on success,
 * dismisses the picker.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Because the class is a () -> Unit, an instance can be passed wherever a click lambda is
 * expected, and each invoke starts its own request.
 */
internal class GroupClickHandler(
    private val viewModel: ReaderViewModel,
    private val onResult: (Boolean, String) -> Unit,
    private val group: ReaderBookshelfGroup,
    private val scope: CoroutineScope,
    private val selectedGroupId: MutableState<Int?>,
    private val onDismiss: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // A missing article, id or non-positive id all become 0 and fail the check below.
        val articleId = viewModel.articleData?.articleId?.toInt() ?: 0
        if (articleId <= 0) {
            onResult(false, "章节信息未加载")
            return
        }
        // Marks the group as busy while the request runs
        selectedGroupId.value = group.groupId
        // The request runs on the IO dispatcher; the result is handled back on the scope's
        // context.
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                addReaderArticleToGroup(group.groupId, articleId)
            }
            // Clears the busy mark before reporting, on success and on failure alike.
            selectedGroupId.value = null
            onResult(ok, if (ok) "已加入「${group.groupName}」" else "加入分组失败")
            // Dismisses only after a successful add, so a failure leaves the picker open.
            if (ok) onDismiss()
        }
    }
}
