/*
 * Generates a QR bitmap for the given content at size 900; the result may be null.
 */
package com.example.hutaoappv1.ui.screens

import android.graphics.Bitmap

internal suspend fun groupQrcodeBitmap(content: String): Bitmap? {
    return generateQrBitmap(content, size = 900)
}
