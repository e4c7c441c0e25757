/*
 * Uploads an image chosen by uri as a group avatar. It keeps read access to the uri, prepares the
 * media off the main thread, uploads the asset and stores the returned remote url for a later
 * save, updating the uploading flag and hint throughout.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadGroupAvatar(
    context: Context,
    uri: Uri,
    repository: ImRepository,
    avatarUploading: MutableState<Boolean>,
    operationHint: MutableState<String?>,
    groupAvatarFileIdInput: MutableState<String>,
    groupAvatarPreviewUrl: MutableState<String>
) {
    context.takeMessagesPersistableReadPermission(uri = uri)
    avatarUploading.value = true
    operationHint.value = "群头像上传中..."
    val preparedMedia = withContext(Dispatchers.IO) {
        context.buildPreparedMessagesMediaMessage(uri = uri, mediaType = "image")
    }
    // A null result means the image could not be read, so the flag is reset before the early
    // return.
    if (preparedMedia == null) {
        operationHint.value = "群头像读取失败，请换一张图片重试"
        avatarUploading.value = false
        return
    }
    val uploadResult = repository.uploadImageAsset(asset = preparedMedia.asset)
    uploadResult.onSuccess { remoteUrl ->
        groupAvatarFileIdInput.value = remoteUrl
        // The preview shows the local uri, while the remote url is the value kept for saving.
        groupAvatarPreviewUrl.value = uri.toString()
        operationHint.value = "群头像已选中，保存后生效"
    }
    uploadResult.onFailure { error ->
        operationHint.value = error.message ?: "群头像上传失败"
    }
    avatarUploading.value = false
}
