/*
 * Loads Media3 artwork through DataSourceBitmapLoader, then turns each decoded bitmap into a
 * blurred and darkened backdrop. Both decodeBitmap and loadBitmap send the delegate's future
 * through transform. That step runs processBitmap on a private single-thread executor. A failed
 * delegate future stays failed, and a null bitmap fails the result with IllegalStateException.
 */
package com.example.hutaoappv1.tts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.net.Uri

import androidx.media3.common.util.BitmapLoader
import androidx.media3.datasource.DataSourceBitmapLoader

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors

import java.util.concurrent.Executors

@SuppressLint("UnsafeOptInUsageError")
class TtsArtworkBitmapLoader(context: Context) : BitmapLoader {
    private val delegate = DataSourceBitmapLoader(context.applicationContext)
    /**
     * One daemon thread handles bitmaps one at a time and does not keep the process alive.
     */
    private val executor: ListeningExecutorService =
        MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "tts-artwork-loader").apply { isDaemon = true }
            },
        )

    override fun supportsMimeType(mimeType: String): Boolean = delegate.supportsMimeType(mimeType)

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> =
        transform(delegate.decodeBitmap(data))

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> =
        transform(delegate.loadBitmap(uri))

    /**
     * The mapping runs on the executor only after the delegate's future succeeds.
     */
    private fun transform(future: ListenableFuture<Bitmap>): ListenableFuture<Bitmap> =
        Futures.transform(
            future,
            { bitmap ->
                bitmap?.let(::processBitmap) ?: throw IllegalStateException("artwork bitmap is null")
            },
            executor,
        )

    // Blurs the artwork by shrinking and re-enlarging it, then darkens it with a flat tint and a vertical gradient.
    private fun processBitmap(source: Bitmap): Bitmap {
        val targetWidth = TARGET_WIDTH
        // Height keeps the source's aspect ratio at width 512 with a floor of 256, so a 1000x1500
        // source gives 768 and a 2000x500 source gives 128, which is raised to 256. A zero width
        // is treated as a square.
        val targetHeight = (targetWidth * if (source.width <= 0) 1f else source.height.toFloat() / source.width)
            .toInt()
            .coerceAtLeast(256)
        // Shrinking to 42 pixels wide and a twelfth of the height (768 becomes 64), then filtered
        // upscaling, smears the detail into a blur.
        val compact = Bitmap.createScaledBitmap(source, 42.coerceAtLeast(1), (targetHeight / 12).coerceAtLeast(1), true)
        val scaled = Bitmap.createScaledBitmap(compact, targetWidth, targetHeight, true)
        // createScaledBitmap can hand back its input when sizes already match, so compact is
        // recycled only if it is a separate bitmap.
        if (compact !== scaled) compact.recycle()
        // Canvas can draw only into a mutable bitmap, so an immutable result is copied and the
        // original recycled.
        val output = if (scaled.isMutable) scaled else scaled.copy(Bitmap.Config.ARGB_8888, true).also { scaled.recycle() }
        val canvas = Canvas(output)
        val bounds = Rect(0, 0, output.width, output.height)
        canvas.drawRect(bounds, Paint().apply { color = Color.argb(70, 0, 0, 0) })
        canvas.drawRect(
            bounds,
            Paint().apply {
                // Shading runs from alpha 40 at the top to 170 at the bottom, so the lower part
                // ends darkest, on top of the flat tint.
                shader = LinearGradient(
                    0f,
                    0f,
                    0f,
                    output.height.toFloat(),
                    intArrayOf(
                        Color.argb(40, 0, 0, 0),
                        Color.argb(170, 0, 0, 0),
                    ),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            },
        )
        return output
    }

    companion object {
        private const val TARGET_WIDTH = 512
    }
}
