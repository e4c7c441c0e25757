/*
 * Joins the previewed group, or files a join application, and reports the outcome through shared
 * Compose state. While the request runs, joining is true. An immediate join opens the chat, a
 * pending one only sets a hint, and both reload the preview.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImGroupPreviewState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun GroupPreviewJoin(
    repository: ImRepository,
    state: ImGroupPreviewState,
    preview: MutableState<ImGroupPreviewState?>,
    groupId: String,
    qrcodeHash: String?,
    joining: MutableState<Boolean>,
    operationHint: MutableState<String>,
    applyReason: MutableState<String>,
    loading: MutableState<Boolean>,
    onNavigateToChat: (String) -> Unit,
) {
    // Set before the suspend call so the UI can see that a join is running.
    joining.value = true
    repository.joinGroup(
        groupId = state.groupId,
        // A QR code hash means the user came from a scanned code, otherwise from search
        source = if (qrcodeHash.isNullOrBlank()) {
            "search"
        } else {
            "qrcode"
        },
        applyReason = applyReason.value,
        qrcodeHash = qrcodeHash,
    ).onSuccess { joined ->
        val hint = if (joined.status == "joined") {
            // A blank session id falls back to the group id, so navigation always gets a non-empty
            // target when the group id is present.
            onNavigateToChat(joined.sessionId.ifBlank { joined.groupId })
            "已加入群聊"
        } else {
            "入群申请已提交，等待管理员审批"
        }
        operationHint.value = hint
        // Runs only on success, so after a failure the old preview stays and the error hint stays
        // visible.
        refreshPreview(
            repository = repository,
            groupId = groupId,
            qrcodeHash = qrcodeHash,
            loading = loading,
            preview = preview,
            operationHint = operationHint,
        )
    }.onFailure { error ->
        operationHint.value = error.message ?: "加入群聊失败"
    }
    // Reached after both success and failure, so the join control becomes usable again.
    joining.value = false
}
