/*
 * Two bitmap helpers that return failure as a value instead of throwing. The gallery saver wraps
 * the MediaStore insert and the PNG write in a Result. The QR generator maps each ZXing matrix
 * cell to a black or white pixel and gives null on any error.
 */
package com.example.hutaoappv1.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Saves [bitmap] as a PNG named [fileName] to the shared Pictures folder through MediaStore; a
 * failure comes back inside the Result.
 */
internal fun saveBitmapToGallery(context: Context, bitmap: Bitmap, fileName: String): Result<Unit> = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Hutao")
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建图片")
    // A missing output stream and a compress that returns false both count as not written.
    val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
    if (!written) {
        // Removes the inserted row so an empty entry is not left behind before the error is
        // raised.
        resolver.delete(uri, null, null)
        error("图片写入失败")
    }
}

/** A black-on-white QR code of [content], [size] pixels square; null when it can't be encoded. */
internal fun generateQrBitmap(content: String, size: Int): Bitmap? = runCatching {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are row-major: index i is column i % size and row i / size, so with size 200, index
    // 201 is cell (1, 1).
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}.getOrNull()
