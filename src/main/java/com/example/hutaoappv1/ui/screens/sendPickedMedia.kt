/*
 * Handles a picked local media item by marking sending as started, preparing the message, and
 * stopping with a hint if preparation returns null. On success it closes the album browser. It
 * then either uploads the item as a sticker, with a placeholder in the sticker tab during the
 * upload, or sends it to the chat. Each of the three return paths clears the sending flag.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun sendPickedMedia(
    target: LocalMediaItem,
    pendingStickerUploads: SnapshotStateList<PendingStickerUploadUi>,
    repository: ImRepository,
    chatId: String,
    mediaSending: MutableState<Boolean>,
    context: Context,
    mediaBrowserPurpose: MutableState<MediaBrowserPurpose>,
    operationHint: MutableState<String?>,
    showAlbumBrowser: MutableState<Boolean>,
    albumPanelExpanded: MutableState<Boolean>,
    selectedGalleryItem: MutableState<LocalMediaItem?>,
    showEmojiPanel: MutableState<Boolean>,
    selectedEmojiPanelTab: MutableState<EmojiPanelTab>,
) {
    setMediaSending(mediaSending, true)
    val prepared = prepareMediaMessage(
        context = context,
        target = target,
        mediaBrowserPurpose = mediaBrowserPurpose,
    )
    if (prepared == null) {
        val purpose = readMediaBrowserPurpose(mediaBrowserPurpose)
        setOperationHint(
            operationHint,
            if (purpose == MediaBrowserPurpose.ADD_STICKER) {
                "表情包读取失败，请换一个文件重试"
            } else {
                "${target.kind.mediaTypeLabel()}读取失败，请换一个文件重试"
            },
        )
        setMediaSending(mediaSending, false)
        return
    }
    // The browser closes only after preparation succeeds, so a failed read leaves the picker open
    // for another try.
    setShowAlbumBrowser(showAlbumBrowser, false)
    setAlbumPanelExpanded(albumPanelExpanded, false)
    setSelectedGalleryItem(selectedGalleryItem, null)
    val purpose = readMediaBrowserPurpose(mediaBrowserPurpose)
    if (purpose == MediaBrowserPurpose.ADD_STICKER) {
        // The id comes from the current milliseconds, for example pending_1234. Index 0 shows the
        // placeholder first.
        val pendingUpload = PendingStickerUploadUi(
            id = "pending_${System.currentTimeMillis()}",
            localPath = prepared.asset.localPath,
        )
        pendingStickerUploads.add(0, pendingUpload)
        setShowEmojiPanel(showEmojiPanel, true)
        setSelectedEmojiPanelTab(selectedEmojiPanelTab, EmojiPanelTab.STICKER)
        val asset = prepared.asset
        val result = repository.addStickerFromAsset(asset)
        // The placeholder is removed before the result is checked, so it disappears on both
        // success and failure.
        pendingStickerUploads.removeAll { it.id == pendingUpload.id }
        result.onFailure { error ->
            setOperationHint(operationHint, error.message ?: "添加表情包失败")
        }.onSuccess {
            setOperationHint(operationHint, "已添加到表情包")
        }
        setMediaSending(mediaSending, false)
        return
    }

    val result = repository.sendMediaMessage(chatId, prepared)
    // Only failures without a message set a hint here.
    result.onFailure { error ->
        if (error.message == null) {
            setOperationHint(operationHint, "${target.kind.mediaTypeLabel()}发送失败")
        }
    }
    setMediaSending(mediaSending, false)
}
