/*
 * Reads the cropped image at uri as base64 off the main thread, then uploads it as the group's
 * cover. It shows a toast for the outcome and clears the uploading flag before returning.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadCroppedCover(
    context: android.content.Context,
    groupId: Int,
    uri: android.net.Uri,
    isUploadingCoverDelegate: androidx.compose.runtime.MutableState<Boolean>
) {
    val base64 = withContext(Dispatchers.IO) { coverUriToBase64(context, uri) }
    // If the image could not be read, the flag is reset before the early return so the UI does not
    // stay busy.
    if (base64 == null) {
        android.widget.Toast.makeText(context, "图片读取失败", android.widget.Toast.LENGTH_SHORT).show()
        var isUploadingCover by isUploadingCoverDelegate
        isUploadingCover = false
        return
    }
    // A null cover counts as a failed upload.
    val cover = uploadGroupCover(context, groupId, base64)
    if (cover != null) android.widget.Toast.makeText(context, "封面更新成功", android.widget.Toast.LENGTH_SHORT).show()
    else android.widget.Toast.makeText(context, "封面上传失败", android.widget.Toast.LENGTH_SHORT).show()
    
    var isUploadingCover by isUploadingCoverDelegate
    isUploadingCover = false
}
