/*
 * Turns an image URI into the text of the QR code it holds. The stream is decoded to a bitmap on
 * the IO dispatcher, and its ARGB pixels feed a ZXing luminance source. A reader limited to QR
 * codes then tries two binarizers in turn and returns the first text found.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the QR code in a picked image with ZXing; null when the image can't be read or holds no
 * QR code.
 */
suspend fun decodeQrContentFromImage(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // A thrown open or decode error, a null stream and an undecodable image all end in a null
    // result here.
    val bitmap = runCatching {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return@withContext null
    // getPixels fills one int per pixel, row by row, with the stride equal to the width; a 640×480
    // image gives 307200 ints.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
    }
    // The hybrid binarizer suits photos; the global one catches flat, low-contrast images.
    listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source)).firstNotNullOfOrNull { binarizer ->
        try {
            reader.decodeWithState(BinaryBitmap(binarizer)).text
        } catch (_: NotFoundException) {
            null
        } finally {
            // The reader is reset after every attempt, found or not, so the second binarizer
            // starts without the first one's state.
            reader.reset()
        }
    }
}
