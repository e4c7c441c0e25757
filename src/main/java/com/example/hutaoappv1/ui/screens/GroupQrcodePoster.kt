/*
 * Builds a group QR poster bitmap from the group name, an already generated QR bitmap and the
 * expiry text in the current QR state. The drawing itself is delegated to
 * createGroupQrcodePosterBitmap.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.ui.screens.messages.createGroupQrcodePosterBitmap

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImGroupQrcodeState

internal suspend fun createGroupQrcodePoster(
    groupName: String,
    qrBitmap: Bitmap,
    groupQrcodeState: MutableState<ImGroupQrcodeState?>
): Bitmap {
    val safeGroupName = groupName
    // The avatar text is the name's first character, so "Hutao" gives "H". An empty name falls
    // back to a fixed label.
    val avatarPlaceholder = groupName.firstOrNull()?.toString() ?: "群"
    val expireText = groupQrcodeState.value?.expireTimeText
    return createGroupQrcodePosterBitmap(
        groupName = safeGroupName,
        avatarText = avatarPlaceholder,
        qrBitmap = qrBitmap,
        expireTimeText = expireText ?: ""
    )
}
