/*
 * Opens a gallery content URI through the resolver and decodes it with no size cap into a platform
 * bitmap.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

suspend fun readGalleryBitmap(context: Context, uri: Uri): Bitmap? {
    val stream = context.contentResolver.openInputStream(uri)
    val bitmap = BitmapFactory.decodeStream(stream)
    stream?.close()
    return bitmap
}
