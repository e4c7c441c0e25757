/*
 * Saves a user's card poster to the gallery. The poster is drawn on the Default dispatcher and
 * written on the IO dispatcher. The caller's saving flag is then cleared and a short toast reports
 * success or failure.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserInfo
import com.example.hutaoappv1.ui.screens.saveBitmapToGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMyCardV2(
    context: Context,
    userInfo: UserInfo,
    qrBitmap: Bitmap,
    isSaving: MutableState<Boolean>
) {
    val posterBitmap = withContext(Dispatchers.Default) {
        createMyCardPosterBitmap(userInfo.nickname, userInfo.uid, qrBitmap)
    }
    val saved = withContext(Dispatchers.IO) {
        // The millisecond timestamp gives each save its own file name. Only the success flag of
        // the result is kept.
        saveBitmapToGallery(context, posterBitmap, "xingyuan_card_${System.currentTimeMillis()}.png").isSuccess
    }
    // Runs whether the write succeeded or failed, after both background steps have finished.
    isSaving.value = false
    Toast.makeText(
        context,
        if (saved) "个人名片已保存到相册" else "保存失败，请检查相册权限",
        Toast.LENGTH_SHORT
    ).show()
}
