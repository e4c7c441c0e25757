/*
 * Generates a QR bitmap of the content at size 900 on the IO dispatcher and may return null.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.graphics.Bitmap
import com.example.hutaoappv1.ui.screens.generateQrBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GroupQrcodeBitmap(content: String): Bitmap? {
    return withContext(Dispatchers.IO) {
        generateQrBitmap(content, 900)
    }
}
