/*
 * Imports picked gallery media into the post composer one item at a time. Each item is prepared on
 * the IO dispatcher. A placeholder block marked as uploading is then inserted at the cursor. The
 * upload result either fills in that block or removes it. The browser, album panel and gallery
 * selection are cleared before the loop, and the sending flag is cleared only after every item has
 * been handled.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBbsPublishMedia(
    targets: List<MessagesLocalMediaItem>,
    selectedGalleryItems: SnapshotStateList<MessagesLocalMediaItem>,
    mediaSending: MutableState<Boolean>,
    showMediaBrowser: MutableState<Boolean>,
    albumPanelExpanded: MutableState<Boolean>,
    context: Context,
    contentBlocks: MutableState<List<EditBlock>>,
    activeTextBlockId: MutableState<String>,
    pendingFocusTextBlockId: MutableState<String>,
    manualCoverFileId: MutableState<String>,
    manualCoverPreviewUrl: MutableState<String>,
    coverSelectionDirty: MutableState<Boolean>
) {
    // These flags and the selection are reset before any work, so the browser closes even if every
    // item later fails.
    mediaSending.value = true
    showMediaBrowser.value = false
    albumPanelExpanded.value = false
    selectedGalleryItems.clear()
    val appContext = context
    targets.forEach { item ->
        val prepared = withContext(Dispatchers.IO) { bbsPreparedMedia(appContext, item) }
        // A failed preparation shows a toast and skips only this item, and the loop goes on with
        // the rest.
        if (prepared == null) {
            val label = if (item.kind == "video") "视频" else "图片"
            Toast.makeText(appContext, "${label}读取失败，请换一个文件重试", Toast.LENGTH_SHORT).show()
            return@forEach
        }
        // Insert a placeholder block marked as uploading; it is filled in or removed once the upload finishes
        val insertResult = insertComposerBlockAtCursor(
            blocks = contentBlocks.value,
            activeTextBlockId = activeTextBlockId.value,
            block = EditBlock(type = item.kind, uploading = true)
        )
        // The inserted block's id is kept so the upload result can find the same block after other
        // edits change the list.
        val pendingId = insertResult.insertedBlockId
        contentBlocks.value = insertResult.blocks
        activeTextBlockId.value = insertResult.nextActiveTextBlockId
        // Focus is queued on the text block that the insert reports as next active.
        pendingFocusTextBlockId.value = insertResult.nextActiveTextBlockId
        val uploaded = withContext(Dispatchers.IO) {
            // Any exception from the upload is caught and becomes null. The upload is given the
            // block list state and the placeholder id.
            runCatching { bbsUploadMediaResult(prepared, contentBlocks, pendingId) }.getOrNull()
        }
        if (uploaded == null) {
            // On failure only the placeholder is dropped, by id, and other blocks stay untouched.
            contentBlocks.value = contentBlocks.value.filterNot { it.id == pendingId }
        } else {
            // Maps over the current list rather than insertResult.blocks, so edits made during the
            // upload are kept.
            contentBlocks.value = contentBlocks.value.map {
                if (it.id == pendingId) {
                    it.copy(
                        fileId = uploaded.fileId,
                        coverFileId = uploaded.coverFileId,
                        fileUrl = uploaded.fileUrl,
                        coverUrl = uploaded.coverUrl,
                        uploading = false
                    )
                } else {
                    it
                }
            }
            // Only a video with a non-blank cover id replaces the manual cover, and the dirty flag
            // marks that the cover changed.
            if (item.kind == "video" && uploaded.coverFileId.isNotBlank()) {
                manualCoverFileId.value = uploaded.coverFileId
                manualCoverPreviewUrl.value = uploaded.coverUrl
                coverSelectionDirty.value = true
            }
        }
    }
    mediaSending.value = false
}
