/*
 * Turns a chunk position into a progress fraction and passes it to the suspend callback. For
 * example, chunk 3 of 4 gives 0.75, and the result is clamped to the range 0 to 1.
 */
package com.example.hutaoappv1.ui.screens

private class UploadPartProgress(
    private val onProgress: suspend (Float) -> Unit
) {
    suspend operator fun invoke(chunkIndex: Int, totalChunks: Int) {
        val p = chunkIndex.toFloat() / totalChunks.toFloat()
        onProgress(p.coerceIn(0f, 1f))
    }
}
