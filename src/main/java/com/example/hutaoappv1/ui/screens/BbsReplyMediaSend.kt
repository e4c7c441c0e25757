/*
 * Inserts each chosen local image or video into the reply composer, one at a time. For each item
 * it reads the file off the main thread, adds an uploading placeholder block at the cursor and
 * uploads it. The placeholder then gets the returned file and cover ids and URLs, or is removed if
 * the upload gave nothing. The sending flag stays on from the start until every target has been
 * handled.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bbsReplyMediaSend(
    internalSelectedGalleryItems: SnapshotStateList<MessagesLocalMediaItem>,
    targets: List<MessagesLocalMediaItem>,
    internalMediaSending: MutableState<Boolean>,
    showMediaBrowser: MutableState<Boolean>,
    albumPanelExpanded: MutableState<Boolean>,
    context: Context,
    internalContentBlocks: MutableState<List<EditBlock>>,
    internalActiveTextBlockId: MutableState<String>,
    pendingFocusTextBlockId: MutableState<String?>
) {
    internalMediaSending.value = true
    showMediaBrowser.value = false
    albumPanelExpanded.value = false
    // The selection is emptied before the loop, so targets must be a separate list from
    // internalSelectedGalleryItems, or there would be nothing left to iterate.
    internalSelectedGalleryItems.clear()
    // Items run in order: each upload finishes before the next file is read.
    targets.forEach { media ->
        val prepared = withContext(Dispatchers.IO) { bbsPreparedMedia(context, media) }
        if (prepared == null) {
            Toast.makeText(context, "${if (media.kind == "video") "视频" else "图片"}读取失败，请换一个文件重试", Toast.LENGTH_SHORT).show()
            // A read failure shows a short toast naming video or image, then moves on to the next
            // target, since return@forEach leaves only this item's lambda.
            return@forEach
        }
        // The placeholder goes in at the active text block, and the returned next active id also
        // becomes the pending focus, so typing continues after the inserted media.
        val insert = insertComposerBlockAtCursor(
            blocks = internalContentBlocks.value,
            activeTextBlockId = internalActiveTextBlockId.value,
            block = EditBlock(type = media.kind, uploading = true)
        )
        val placeholderId = insert.insertedBlockId
        internalContentBlocks.value = insert.blocks
        internalActiveTextBlockId.value = insert.nextActiveTextBlockId
        pendingFocusTextBlockId.value = insert.nextActiveTextBlockId
        // Any exception from the upload becomes null and is handled like a failed upload; the live
        // block state is passed in rather than a snapshot.
        val uploaded = withContext(Dispatchers.IO) { runCatching { bbsReplyUploadResult(prepared, internalContentBlocks, placeholderId) }.getOrNull() }
        internalContentBlocks.value =
            if (uploaded != null) {
                // Maps over the current blocks, not those from before the upload, so edits made
                // meanwhile are kept and only the block with placeholderId changes.
                internalContentBlocks.value.map {
                    if (it.id == placeholderId) {
                        it.copy(
                            uploading = false,
                            fileId = uploaded.fileId,
                            fileUrl = uploaded.fileUrl,
                            coverFileId = uploaded.coverFileId,
                            coverUrl = uploaded.coverUrl
                        )
                    } else it
                }
            } else {
                // Upload failed: drop the placeholder block.
                internalContentBlocks.value.filterNot { it.id == placeholderId }
            }
    }
    internalMediaSending.value = false
}
