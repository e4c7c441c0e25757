package com.example.hutaoappv1.ui.screens.messages

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImGroupQrcodeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GroupQrcodePoster(
    displayName: String,
    qr: Bitmap,
    qrcodeState: MutableState<ImGroupQrcodeState?>
): Bitmap {
    // Poster drawing is CPU work, so it runs on Default rather than IO.
    return withContext(Dispatchers.Default) {
        createGroupQrcodePosterBitmap(
            groupName = displayName,
            avatarText = displayName.firstOrNull()?.toString() ?: "群",
            qrBitmap = qr,
            expireTimeText = qrcodeState.value?.expireTimeText ?: ""
        )
    }
}
