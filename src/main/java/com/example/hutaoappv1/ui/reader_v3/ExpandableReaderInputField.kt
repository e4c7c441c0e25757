/*
 * A rounded, multi-line text input whose text and changes are owned by the caller through value
 * and onValueChange. A placeholder is drawn underneath the text field only while the value is
 * empty. Its height is held between 40dp and 116dp. A nested-scroll connection consumes any
 * vertical scroll or fling left over from the field's own scrolling, so the reader around it does
 * not move once the text reaches its end.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no text state of its own, so every keystroke must be fed back through value or the field
 * will not change.
 */
@Composable
fun ExpandableReaderInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    cursorColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    maxLines: Int = 5
) {
    // Consumes leftover vertical scroll/fling so it does not propagate to the parent
    val inputNestedScroll = remember {
        // Remembered with no keys, so the same connection instance is kept across recompositions.
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only drag input is consumed here; the vertical remainder is claimed and the
                // horizontal part is passed on, e.g. available (5, 12) returns (0, 12), leaving
                // the parent only (5, 0).
                return if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    available.copy(x = 0f)
                } else {
                    Offset.Zero
                }
            }

            /**
             * Unlike onPostScroll, this does not check the source, so any leftover vertical fling
             * is consumed, e.g. (0, -800) leaves the parent no vertical velocity.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                return if (available.y == 0f) Velocity.Zero else available.copy(x = 0f)
            }
        }
    }

    // With 9dp of vertical padding on each side, the 116dp cap leaves 98dp of height for the text
    // lines.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp, max = 116.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(backgroundColor)
            .nestedScroll(inputNestedScroll)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Emitted before the text field so the field draws on top, with both aligned to
        // CenterStart.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = placeholderColor,
                fontSize = 14.sp
            )
        }
        // Once the text exceeds maxLines, the field scrolls internally, and the connection above
        // absorbs what is left of that scroll.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(textModifier),
            textStyle = TextStyle(
                color = textColor,
                fontSize = 14.sp,
                lineHeight = 20.sp
            ),
            singleLine = false,
            maxLines = maxLines,
            minLines = 1,
            cursorBrush = SolidColor(cursorColor)
        )
    }
}
