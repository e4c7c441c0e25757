/*
 * Builds and shows the user's "my card": a dialog with the nickname, the ID and a QR code made
 * from the friend-add content for the user's uid, plus a fixed-size poster bitmap of the same
 * card. createMyCardPosterBitmap draws the poster onto a white 720×960 canvas. MyCardV2Dialog
 * generates the QR once for each uid and hands it to saveMyCardV2 when the user saves. While
 * saving is in progress, the save button is disabled.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The "my card" poster: the nickname, the ID and the QR code that opens the add-friend page,
 * on a plain white card.
 */
internal fun createMyCardPosterBitmap(nickname: String, uid: String, qrBitmap: Bitmap): Bitmap {
    val width = 720
    val height = 960
    val poster = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(poster)
    canvas.drawColor(Color.WHITE)
    // Both paints centre their text on the x coordinate, so every drawText call passes width / 2.
    // The y values given to drawText are text baselines.
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 30f; textAlign = Paint.Align.CENTER }
    canvas.drawText(nickname.ifBlank { "未设置昵称" }, width / 2f, 110f, title)
    canvas.drawText("ID: $uid", width / 2f, 165f, body)
    val qrSize = 520
    // Centres the QR square: (720 − 520) / 2 = 100. The QR therefore fills x 100..620 and y
    // 220..740, which leaves room for the caption baseline at 820.
    val left = (width - qrSize) / 2
    // Passing a null source rect scales the whole QR bitmap into the destination rect.
    // FILTER_BITMAP_FLAG smooths that scaling.
    canvas.drawBitmap(qrBitmap, null, Rect(left, 220, left + qrSize, 220 + qrSize), Paint(Paint.FILTER_BITMAP_FLAG))
    canvas.drawText("扫一扫二维码，加我为好友", width / 2f, 820f, body)
    return poster
}

/** The "my card" dialog of the profile page: the user's QR card and saving its poster to the gallery. */
@androidx.compose.runtime.Composable
internal fun MyCardV2Dialog(onDismiss: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val userInfo = com.example.hutaoappv1.data.model.UserSession.userInfo
    val isSaving = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Keyed on uid, so the QR is rebuilt only when the logged-in user changes, not on every
    // recomposition. The result may be null, in which case the image is left out.
    val qrBitmap = androidx.compose.runtime.remember(userInfo.uid) {
        com.example.hutaoappv1.ui.screens.generateQrBitmap(com.example.hutaoappv1.im.ImQrCodeRoutes.buildFriendAddContent(userInfo.uid), 600)
    }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { androidx.compose.material3.Text("我的名片") },
        text = {
            androidx.compose.foundation.layout.Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                androidx.compose.material3.Text(userInfo.nickname.ifBlank { "未设置昵称" })
                androidx.compose.material3.Text("ID: ${userInfo.uid}")
                if (qrBitmap != null) {
                    androidx.compose.foundation.Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "名片二维码",
                        modifier = androidx.compose.ui.Modifier.size(200.dp)
                    )
                }
            }
        },
        confirmButton = {
            androidx.compose.material3.TextButton(
                enabled = qrBitmap != null && !isSaving.value,
                onClick = {
                    isSaving.value = true
                    scope.launch { saveMyCardV2(context, userInfo, qrBitmap!!, isSaving) }
                }
            ) { androidx.compose.material3.Text(if (isSaving.value) "保存中…" else "保存到相册") }
        },
        dismissButton = { androidx.compose.material3.TextButton(onClick = onDismiss) { androidx.compose.material3.Text("关闭") } }
    )
}
