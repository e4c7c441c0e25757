/*
 * A rounded, multi-line text input whose height grows with its text from one line up to maxLines,
 * with a placeholder shown while the value is empty. The caller holds the text through value and
 * onValueChange. A nested scroll connection on the container claims leftover vertical scroll and
 * fling from the field's own scrolling, so they don't move an enclosing scrollable.
 */
package com.example.hutaoappv1.ui.reader_v2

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
    inputModifier: Modifier = Modifier,
    maxLines: Int = 5,
) {
    // Swallows leftover vertical scroll and fling so they don't reach the parent.
    val inputNestedScroll = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Only user drags with a vertical leftover are claimed. The x part is zeroed so
                // horizontal leftover still reaches the parent; for example, available (5, -12)
                // returns (0, -12).
                return if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    available.copy(x = 0f)
                } else {
                    Offset.Zero
                }
            }

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity,
            ): Velocity {
                // Unlike onPostScroll, a fling is claimed whatever its source.
                return if (available.y != 0f) {
                    available.copy(x = 0f)
                } else {
                    Velocity.Zero
                }
            }
        }
    }
    // heightIn comes before padding, so the 116 dp cap includes 18 dp of vertical padding. That
    // leaves 98 dp for text, about 4.9 lines at 20 sp and font scale 1. clip comes before
    // background so the fill gets the rounded shape.
    val fieldModifier = modifier
        .heightIn(min = 40.dp, max = 116.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(backgroundColor)
        .nestedScroll(inputNestedScroll)
        .padding(horizontal = 14.dp, vertical = 9.dp)
    Box(
        modifier = fieldModifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        // The Box draws the text field after the placeholder, so the hint sits beneath it until
        // the first character is typed.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = placeholderColor,
                fontSize = 14.sp,
            )
        }
        // Once the text passes maxLines, the field scrolls internally, and the leftover from that
        // scrolling is what inputNestedScroll catches.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(inputModifier),
            textStyle = TextStyle(
                color = textColor,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
            singleLine = false,
            maxLines = maxLines,
            minLines = 1,
            cursorBrush = SolidColor(cursorColor),
        )
    }
}
