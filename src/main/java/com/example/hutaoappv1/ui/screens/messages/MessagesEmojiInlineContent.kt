/*
 * Builds the inline-content map for a text composable. Each catalog entry whose token occurs in
 * the text gets one entry, keyed by its drawable name, which draws that drawable to fill a square
 * placeholder of emojiSize. The keys must equal the ids under which the annotated string places
 * its inline content.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.TextUnit

/**
 * 为文本中出现的表情构造 [InlineTextContent] 映射表，以 drawable 名为 key；
 * placeholder 宽高均为 emojiSize，通过 [PlaceholderVerticalAlign.Center] 与文字垂直居中。
 */
@Composable
fun rememberMessagesEmojiInlineContent(
    text: String,
    emojiSize: TextUnit,
): Map<String, InlineTextContent> {
    // 只以 text 为 key：候选表情集合只取决于文本内容。
    val candidates = remember(text) {
        // Only this filtered list is remembered; the map below is rebuilt on every call, so a new
        // emojiSize takes effect.
        if (!messagesTextHasEmojiToken(text)) emptyList()
        else MESSAGES_EMOJI_CATALOG.filter { text.contains(it.token) }
    }
    if (candidates.isEmpty()) return emptyMap()
    return candidates.associate { emoji ->
        emoji.drawableName to InlineTextContent(
            Placeholder(
                width = emojiSize,
                height = emojiSize,
                placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
            ),
        ) {
            // The token serves as the image's accessibility description.
            Image(
                painter = painterResource(emoji.resId),
                contentDescription = emoji.token,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
