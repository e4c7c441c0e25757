/*
 * Saves a group QR poster to the gallery under a millisecond-timestamped PNG name, returning
 * saveBitmapToGallery's Result.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.graphics.Bitmap

internal fun saveGroupQrcode(context: Context, poster: Bitmap): Result<Unit> {
    return saveBitmapToGallery(
        context,
        poster,
        "hutao_group_qr_${System.currentTimeMillis()}.png"
    )
}
