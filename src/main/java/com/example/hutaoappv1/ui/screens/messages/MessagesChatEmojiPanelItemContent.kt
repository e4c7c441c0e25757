/*
 * Renders one grid cell for a sticker that is still uploading: a square card with rounded corners
 * shows the preview image, and an overlay with a spinner covers it. The class holds the item list
 * and theme colors. Compose calls invoke with the grid scope and an index, and the index picks the
 * item from items.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.hutaoappv1.ui.theme.HutaoAppColors

internal class MessagesChatEmojiPanelItemContent(
    private val items: List<Any?>,
    private val colors: HutaoAppColors,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        // The item at this index must be a MessagesPendingStickerUploadUi, and any other type
        // makes the cast throw ClassCastException. The grid scope p1 is not used.
        val ui = items[p2] as MessagesPendingStickerUploadUi
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.card),
            contentAlignment = Alignment.Center,
        ) {
            // This is drawn first so that the overlay Box below sits on top of it, and
            // ContentScale.Fit keeps the whole preview visible inside the square.
            AsyncImage(
                model = ui.previewUrl,
                contentDescription = "上传中的表情包",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Dimmed overlay with a spinner while the sticker is uploading
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x55000000)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                )
            }
        }
    }
}
