/*
 * Saves the poster to the gallery on the IO dispatcher and returns the save result. The PNG name
 * carries the current epoch milliseconds, so repeated saves get different names.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.graphics.Bitmap
import com.example.hutaoappv1.ui.screens.saveBitmapToGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SaveGroupQrcodePoster(
    context: Context,
    poster: Bitmap
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        saveBitmapToGallery(
            context,
            poster,
            "hutao_group_qr_${System.currentTimeMillis()}.png"
        )
    }
}
