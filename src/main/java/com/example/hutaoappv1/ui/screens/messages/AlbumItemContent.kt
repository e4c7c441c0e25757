/*
 * Renders one row of an album list inside a lazy list, showing the album's cover, its name with
 * item count, and a marker when it is the selected album. The instance holds the album list, the
 * selection callback and the current album id. The list calls invoke with an index, and invoke
 * builds the row for that album. Tapping the row sends the album's id to onSelectAlbum through an
 * AlbumSelectAction.
 */
package com.example.hutaoappv1.ui.screens.messages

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.ui.theme.HutaoAppColors

internal class AlbumItemContent(
    private val items: List<MessagesLocalMediaAlbum>,
    private val onSelectAlbum: (Long?) -> Unit,
    private val colors: HutaoAppColors,
    private val currentAlbumId: Long?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the lookup throws IndexOutOfBoundsException.
        val album = items[index]
        // Keyed on the callback and the album, so the same handler object is kept across
        // recompositions and is rebuilt only when either of them changes.
        val onClick = remember(onSelectAlbum, album) { AlbumSelectAction(onSelectAlbum, album) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = album.coverUri,
                contentDescription = album.albumName,
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp)),
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The weight makes the label take up all the width left over, which keeps the marker
            // at the right edge; for example, it reads "Camera (12)".
            Text(
                text = "${album.albumName} (${album.count})",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 15.sp,
            )
            // Marks the album that is currently selected.
            if (currentAlbumId == album.albumId) {
                // Shown only when the ids are equal, so a null currentAlbumId matches only an
                // album whose albumId is also null.
                Text(text = "当前", color = Color(0xFF2F80ED), fontSize = 12.sp)
            }
        }
    }
}
