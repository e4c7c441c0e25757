/*
 * Reads the cropped image as Base64 on the IO dispatcher, uploads it, and on success writes the
 * new URL to both the screen state and UserSession, then reloads the avatar history. Every way
 * out, including a caught exception, ends with isUploadingAvatar set to false.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理裁剪完成的头像：Base64 编码 → 上传 → 更新 UI
 */
private suspend fun processCroppedAvatar(
    context: Context,
    securityManager: SecurityManager,
    uri: Uri,
    isUploadingAvatar: MutableState<Boolean>,
    currentAvatarUrl: MutableState<String>,
    avatarHistory: MutableState<List<AvatarItem>>
) {
    try {
        val base64 = withContext(Dispatchers.IO) {
            uriToBase64(context, uri)
        }
        // The early return skips the reset at the bottom, so the flag has to be cleared here as
        // well.
        if (base64 == null) {
            Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
            isUploadingAvatar.value = false
            return
        }

        val newUrl = uploadNewAvatar(context, securityManager, base64)
        if (newUrl != null) {
            currentAvatarUrl.value = newUrl
            UserSession.updateAvatar(newUrl)
            Toast.makeText(context, "头像更新成功", Toast.LENGTH_SHORT).show()

            // 刷新头像历史
            val history = loadAvatarHistory(securityManager)
            // A null history keeps the previously shown list instead of clearing it.
            if (history != null) {
                avatarHistory.value = history
            }
        }
        // uploadNewAvatar 失败时已在内部 Toast，不需要再提示
    } catch (e: Exception) {
        // This also catches failures from the upload and the history reload, then falls through to
        // the flag reset.
        Toast.makeText(context, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    isUploadingAvatar.value = false
}
