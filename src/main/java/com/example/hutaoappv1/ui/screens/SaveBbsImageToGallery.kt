/*
 * Saves an image URL to the gallery through the shared media helper, then shows the result in a
 * toast.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBbsImageToGallery(
    context: Context,
    imageUrl: String
) {
    // The IO dispatcher keeps the save off the caller's thread, and the toast runs back on it.
    val saved = withContext(Dispatchers.IO) {
        saveBbsMediaToGalleryPreferCache(context, imageUrl, isVideo = false)
    }
    Toast.makeText(context, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
}
