/*
 * Builds the group's shareable QR poster. The wrapper takes an already generated QR bitmap and
 * reads the avatar character and the expiry text from its inputs. It then draws the poster on the
 * Default dispatcher. The drawing uses a fixed 720 by 1000 layout with hard-coded coordinates, so
 * moving one element means checking the y positions of the others.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImGroupQrcodeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GroupQrcodePoster(
    displayName: String,
    qr: Bitmap,
    qrcodeState: MutableState<ImGroupQrcodeState?>
): Bitmap {
    return withContext(Dispatchers.Default) {
        createGroupQrcodePosterBitmap(
            groupName = displayName,
            avatarText = displayName.firstOrNull()?.toString() ?: "群",
            qrBitmap = qr,
            expireTimeText = qrcodeState.value?.expireTimeText ?: ""
        )
    }
}

/**
 * The group's QR poster: a round avatar with the group's first character, the group's name, the QR
 * code that opens the group's preview and, when the code expires, until when it is valid.
 */
internal fun createGroupQrcodePosterBitmap(groupName: String, avatarText: String, qrBitmap: Bitmap, expireTimeText: String): Bitmap {
    val width = 720
    val height = 1000
    val poster = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(poster)
    canvas.drawColor(Color.WHITE)
    // The circle is centred at x 360 and y 110 with radius 56, so it spans y 54 to 166. The avatar
    // text baseline at 128 therefore lands inside it.
    canvas.drawCircle(width / 2f, 110f, 56f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xEA, 0xF3, 0xFF) })
    val avatar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x2F, 0x80, 0xED); textSize = 52f; textAlign = Paint.Align.CENTER }
    canvas.drawText(avatarText, width / 2f, 128f, avatar)
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 44f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 28f; textAlign = Paint.Align.CENTER }
    canvas.drawText(groupName.ifBlank { "群聊" }, width / 2f, 230f, title)
    val qrSize = 520
    // (720 - 520) / 2 = 100, so the QR code is scaled into x 100 to 620 and y 280 to 800 whatever
    // its source size, which leaves room for the caption at 870.
    val left = (width - qrSize) / 2
    canvas.drawBitmap(qrBitmap, null, Rect(left, 280, left + qrSize, 280 + qrSize), Paint(Paint.FILTER_BITMAP_FLAG))
    canvas.drawText("扫一扫二维码，加入群聊", width / 2f, 870f, body)
    if (expireTimeText.isNotBlank()) canvas.drawText("有效期至 $expireTimeText", width / 2f, 920f, body)
    return poster
}
