/*
 * Opens the URI through the content resolver, decodes the whole stream with BitmapFactory, then
 * closes it; null means no image.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    val ins = context.contentResolver.openInputStream(uri)
    val bmp = BitmapFactory.decodeStream(ins)
    ins?.close()
    return bmp
}
