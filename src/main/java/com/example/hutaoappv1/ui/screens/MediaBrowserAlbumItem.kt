/*
 * Draws one album row for a lazy list: the item at an index becomes a cover thumbnail, a "name
 * (count)" label and, when its id equals currentAlbumId, a marker. Tapping the row hands the album
 * id to onSelectAlbum.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.ui.theme.TextPrimary

/**
 * 相册列表中的一行：封面、名称与数量，当前相册带标记
 */
private class MediaBrowserAlbumItem(
    private val items: List<Any?>,
    private val onSelectAlbum: (Long) -> Unit,
    private val currentAlbumId: Long?
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry of items must be a LocalMediaAlbum and index must be in range; otherwise the
        // cast or the lookup throws.
        val album = items[index] as LocalMediaAlbum
        // clickable comes before padding, so the padded area also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectAlbum(album.albumId) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = album.coverUri,
                contentDescription = album.albumName,
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the label all the width left after the 42dp cover and 12dp spacer,
            // which pushes the marker to the row's end.
            Text(
                text = "${album.albumName} (${album.count})",
                color = TextPrimary,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f)
            )
            // A null currentAlbumId never equals a Long id, so in that case no row shows the
            // marker.
            if (currentAlbumId == album.albumId) {
                Text(
                    text = "当前",
                    color = Color(0xFF2F80ED),
                    fontSize = 12.sp
                )
            }
        }
    }
}
