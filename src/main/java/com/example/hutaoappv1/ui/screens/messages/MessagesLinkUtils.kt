/*
 * Turns raw message text into a styled AnnotatedString. URLs found by two regexes are underlined
 * and tagged with MESSAGES_URL_ANNOTATION_TAG. The text between links is passed on so emoji tokens
 * become inline content and, when mention metadata is present, @mentions are coloured. Link
 * detection runs first over the whole string. Its sorted, non-overlapping results then drive a
 * left-to-right walk that alternates plain segments and link spans.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Each link's target URL is stored as a string annotation under this tag, so readers of the text
 * look links up by it.
 */
const val MESSAGES_URL_ANNOTATION_TAG = "messages_url"

/**
 * Trailing characters trimmed from a link match, including full-width forms, so punctuation that
 * ends a sentence stays outside the link.
 */
private val messagesTrailingPunctuation = ".,;:!?)]}>,，。！？、；：）】》"
private val messagesHttpLinkRegex = Regex("(?i)https?://[^\\s<>\"'`]+")
/**
 * Matches bare domains that end in one of the listed suffixes, with an optional path that stops at
 * full-width punctuation; the lookbehind rejects matches directly after @.
 */
private val messagesDomainLinkRegex = Regex(
    "(?i)(?<!@)\\b(?:(?:www\\.)?(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?:com|cn|net|org|io|cc|co|vip|top|xyz|me|info|tv|mobi|gov|edu|tech|app|site|store|club|online|pro|name|biz)(?:/[^\\s<>\"'`，。！？、；：）】》]*)?)"
)
private val messagesMentionRegex = Regex("@[^\\s@]+")

private fun detectMessagesLinks(text: String): List<MessagesDetectedLink> {
    val links = mutableListOf<MessagesDetectedLink>()

    messagesHttpLinkRegex.findAll(text).forEach { match ->
        normalizeMessagesLinkMatch(match.value, match.range.first)?.let(links::add)
    }

    messagesDomainLinkRegex.findAll(text).forEach { match ->
        normalizeMessagesLinkMatch(match.value, match.range.first)?.let(links::add)
    }

    // When two links share a start, the longer one sorts first so the merge keeps it.
    val sorted = links.sortedWith(Comparator { left, right ->
        val startCompare = left.start.compareTo(right.start)
        if (startCompare != 0) startCompare else (right.end - right.start).compareTo(left.end - left.start)
    })
    if (sorted.isEmpty()) {
        return emptyList()
    }

    val merged = mutableListOf<MessagesDetectedLink>()
    var currentEnd = -1
    // A link starting before currentEnd overlaps one already kept and is dropped, so the result is
    // ascending and non-overlapping, which the slicing in buildMessagesRichAnnotatedText relies
    // on.
    sorted.forEach { link ->
        if (link.start >= currentEnd) {
            merged.add(link)
            currentEnd = link.end
        }
    }
    return merged
}

/**
 * Only the tail is trimmed, so start stays put: "example.com)." at offset 5 becomes "example.com"
 * with end 16. Returns null when only punctuation remains.
 */
private fun normalizeMessagesLinkMatch(rawMatch: String, start: Int): MessagesDetectedLink? {
    var end = rawMatch.length
    while (end > 0 && messagesTrailingPunctuation.contains(rawMatch[end - 1])) {
        end--
    }

    val cleaned = rawMatch.substring(0, end)
    if (cleaned.isBlank()) {
        return null
    }

    return MessagesDetectedLink(
        start = start,
        end = start + cleaned.length,
        displayText = cleaned,
        targetUrl = cleaned
    )
}

fun buildMessagesRichAnnotatedText(
    text: String,
    isSelf: Boolean,
    hasMentionMeta: Boolean
): AnnotatedString {
    // Blank text is returned unstyled, with no link, emoji or mention pass.
    if (text.isBlank()) {
        return AnnotatedString(text)
    }

    // Both colours depend on isSelf; baseTextColor is only used to colour mentions here.
    val baseTextColor = if (isSelf) Color(0xFFD6E6FF) else Color(0xFF3D6FD6)
    val linkTextColor = if (isSelf) Color(0xFF9FD0FF) else Color(0xFF225CFF)
    val links = detectMessagesLinks(text)
    // Index just past the last emitted link, so each gap between links is emitted exactly once.
    var currentEnd = 0

    return buildAnnotatedString {
        links.forEach { link ->
            if (link.start > currentEnd) {
                appendMessagesSegmentWithEmojiAndMentions(
                    segment = text.substring(currentEnd, link.start),
                    highlightMentions = hasMentionMeta,
                    mentionColor = baseTextColor
                )
            }

            // The annotation covers exactly the link's display text, and pop closes it before the
            // next segment.
            pushStringAnnotation(MESSAGES_URL_ANNOTATION_TAG, link.targetUrl)
            withStyle(
                SpanStyle(
                    color = linkTextColor,
                    fontWeight = FontWeight.Medium,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append(link.displayText)
            }
            pop()
            currentEnd = link.end
        }

        // Emits the text after the last link, or the whole text when no links were found.
        if (currentEnd < text.length) {
            appendMessagesSegmentWithEmojiAndMentions(
                segment = text.substring(currentEnd),
                highlightMentions = hasMentionMeta,
                mentionColor = baseTextColor
            )
        }
    }
}

/**
 * Without emoji tokens, the segment goes straight to the mention pass. Otherwise the loop emits
 * the text before each token through the mention pass. It then emits the token as inline content
 * keyed by its drawable name, with the token as alternate text. Once no further token is found,
 * the rest is emitted and the loop stops.
 */
private fun AnnotatedString.Builder.appendMessagesSegmentWithEmojiAndMentions(
    segment: String,
    highlightMentions: Boolean,
    mentionColor: Color
) {
    if (segment.isEmpty()) return
    if (!messagesTextHasEmojiToken(segment)) {
        appendMessagesSegmentWithMentions(
            segment = segment,
            highlightMentions = highlightMentions,
            mentionColor = mentionColor
        )
        return
    }

    var i = 0
    while (i < segment.length) {
        val match = findNextMessagesEmojiToken(segment, i) ?: run {
            appendMessagesSegmentWithMentions(
                segment = segment.substring(i),
                highlightMentions = highlightMentions,
                mentionColor = mentionColor
            )
            break
        }

        if (match.start > i) {
            appendMessagesSegmentWithMentions(
                segment = segment.substring(i, match.start),
                highlightMentions = highlightMentions,
                mentionColor = mentionColor
            )
        }

        appendInlineContent(match.emoji.drawableName, match.emoji.token)
        // Resumes after the token; match.end is used as an exclusive bound, like substring.
        i = match.end
    }
}

private fun AnnotatedString.Builder.appendMessagesSegmentWithMentions(
    segment: String,
    highlightMentions: Boolean,
    mentionColor: Color
) {
    if (!highlightMentions || segment.isBlank()) {
        append(segment)
        return
    }

    var cursor = 0
    messagesMentionRegex.findAll(segment).forEach { match ->
        if (match.range.first > cursor) {
            append(segment.substring(cursor, match.range.first))
        }
        withStyle(
            SpanStyle(
                color = mentionColor,
                fontWeight = FontWeight.Medium
            )
        ) {
            append(match.value)
        }
        // range.last is inclusive, so adding 1 moves the cursor past the mention.
        cursor = match.range.last + 1
    }

    if (cursor < segment.length) {
        append(segment.substring(cursor))
    }
}
