/*
 * Turns chat message JSON into typed payload objects and short bracketed preview labels, and
 * provides helpers for the chat input field and the recent-emoji list. Each parser reads one JSON
 * object and treats absent or JSON-null fields as empty or zero. When parsing throws, a parser
 * returns null or a fallback instead of propagating the error. readString picks the first
 * non-blank value among alternate key spellings, and the group-invite parser first walks nested
 * wrapper objects to find the object holding a ticket hash. Recent emojis are stored per IM scope
 * in SharedPreferences as one joined string, and each save merges newly used tokens in front of
 * the stored ones.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.hutaoappv1.data.model.UserSession
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Any content that is not a JSON object, or has an unrecognised cmd, gets the generic
 * system-command label; only msg_recall produces a named notice.
 */
internal fun parseMessagesCommandPreview(content: String): String {
    return try {
        val obj = JsonParser.parseString(content).asJsonObject
        when (obj.get("cmd")?.asString) {
            "msg_recall" -> {
                // The name is taken from recall_nickname first, then sender_uid, then a fixed word
                // for the other party.
                val who = obj.get("recall_nickname")?.asString ?: obj.get("sender_uid")?.asString ?: "对方"
                "$who 撤回了一条消息"
            }
            else -> "[系统指令]"
        }
    } catch (t: Throwable) {
        "[系统指令]"
    }
}

/**
 * Null or blank input returns null without parsing. A missing name becomes empty and a missing
 * size becomes 0, while width, height and duration stay null so callers can tell absent from zero.
 */
internal fun parseMessagesFileInfoPayload(fileInfo: String?): MessagesFileInfoPayload? {
    if (fileInfo.isNullOrBlank()) return null
    return try {
        val obj = JsonParser.parseString(fileInfo).asJsonObject
        MessagesFileInfoPayload(
            fileName = obj.get("file_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            fileSize = obj.get("file_size")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
            width = obj.get("width")?.takeUnless { it.isJsonNull }?.asInt,
            height = obj.get("height")?.takeUnless { it.isJsonNull }?.asInt,
            duration = obj.get("duration")?.takeUnless { it.isJsonNull }?.asInt,
        )
    } catch (t: Throwable) {
        // A field of the wrong type, such as a non-numeric file_size, discards the whole payload
        // rather than just that field.
        null
    }
}

/**
 * Missing ids become 0 and missing text becomes empty; coverUrl is the first non-blank value among
 * several key spellings, or empty if none has one.
 */
internal fun parseMessagesNovelSharePayload(content: String): MessagesNovelSharePayload? {
    return try {
        val obj = JsonParser.parseString(content).asJsonObject
        MessagesNovelSharePayload(
            bookId = obj.get("book_id")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            bookName = obj.get("book_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            author = obj.get("author")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            articleId = obj.get("article_id")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            articleTitle = obj.get("article_title")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            coverUrl = obj.readString(
                "cover_url",
                "coverUrl",
                "book_cover",
                "bookCover",
                "cover",
                "image_url",
                "imageUrl",
                "image",
            ),
        )
    } catch (t: Throwable) {
        null
    }
}

/**
 * coverFileId and coverUrl are read independently, so a payload may carry either, both or neither.
 */
internal fun parseMessagesPostSharePayload(content: String): MessagesPostSharePayload? {
    return try {
        val obj = JsonParser.parseString(content).asJsonObject
        MessagesPostSharePayload(
            postId = obj.get("post_id")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
            title = obj.get("title")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            coverFileId = obj.readString("cover_file_id", "coverFileId"),
            coverUrl = obj.readString(
                "cover_url",
                "coverUrl",
                "post_cover",
                "postCover",
                "cover",
                "image_url",
                "imageUrl",
                "image",
                "thumbnail",
                "thumb",
            ),
            contentText = obj.get("content_text")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            authorUid = obj.get("author_uid")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            authorNickname = obj.get("author_nickname")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
        )
    } catch (t: Throwable) {
        null
    }
}

/**
 * msgType falls back to "text" when absent, null or blank, so the preview formatter then shows the
 * snapshot's content.
 */
internal fun parseMessagesForwardSnapshotPayload(content: String): MessagesForwardSnapshotPayload? {
    return try {
        val obj = JsonParser.parseString(content).asJsonObject
        MessagesForwardSnapshotPayload(
            senderName = obj.get("sender_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            msgType = obj.get("msg_type")?.takeUnless { it.isJsonNull }?.asString
                ?.ifBlank { "text" }
                ?: "text",
            content = obj.get("content")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            originalTime = obj.get("original_time")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
        )
    } catch (t: Throwable) {
        null
    }
}

/**
 * The invite is rejected (null) unless some object in the wrapper chain has a non-blank ticket
 * hash. The other fields are read from that same object, not from outer wrappers.
 */
internal fun parseMessagesGroupInvitePayload(content: String): MessagesGroupInvitePayload? {
    return try {
        val root = JsonParser.parseString(content)
        val source = findMessagesGroupInviteSource(root) ?: return null
        val ticketHash = source.readString("ticket_hash", "ticketHash")
        if (ticketHash.isBlank()) return null
        MessagesGroupInvitePayload(
            ticketHash = ticketHash,
            groupId = source.readString("group_id", "groupId", "session_id", "sessionId"),
            groupName = source.readString("group_name", "groupName", "title", "conversation_name", "conversationName"),
            inviterName = source.readString(
                "inviter_name",
                "inviterName",
                "inviter_nickname",
                "inviterNickname",
                "from_name",
                "fromName",
                "sender_name",
                "senderName",
            ),
        )
    } catch (t: Throwable) {
        null
    }
}

/**
 * A JSON object yields its merge_id, or empty if that key is missing. A non-object JSON value or
 * unparsable text is returned unchanged as the id itself; for example "m42" comes back as "m42".
 */
internal fun parseMessagesMergeForwardId(content: String): String {
    return try {
        val root = JsonParser.parseString(content)
        if (root.isJsonObject) {
            root.asJsonObject.get("merge_id")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        } else {
            content
        }
    } catch (t: Throwable) {
        content
    }
}

/**
 * Text and unknown types show their content, or an empty-message label when it is blank; every
 * other listed type maps to a fixed label and ignores its content.
 */
internal fun formatMessagesMergeDetailPreview(msgType: String, content: String): String {
    return when (msgType) {
        "text" -> content.ifBlank { "[空消息]" }
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        "sticker" -> "[表情]"
        "share_post" -> "[帖子分享]"
        "share_novel" -> "[小说分享]"
        "merge_forward" -> "[聊天记录]"
        "forward" -> "[转发消息]"
        else -> content.ifBlank { "[空消息]" }
    }
}

/**
 * A null snapshot gives an empty string.
 */
internal fun formatMessagesForwardPreview(payload: MessagesForwardSnapshotPayload?): String {
    if (payload == null) return ""
    return formatMessagesMergeDetailPreview(payload.msgType, payload.content)
}

/**
 * Unlike formatMessagesMergeDetailPreview, the type here is trimmed and lowercased before
 * matching, so " Image" still gets the image label.
 */
internal fun formatMessagesReplyPreview(msgType: String?, content: String?): String {
    val normalizedType = msgType?.trim()?.lowercase().orEmpty()
    val normalizedContent = content?.trim().orEmpty()
    val inviteCard = if (normalizedContent.isNotBlank()) {
        parseMessagesGroupInvitePayload(normalizedContent)
    } else {
        null
    }

    return when (normalizedType) {
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "sticker" -> "[表情]"
        "file" -> {
            // For files the content is parsed as file-info JSON, and the file name is appended
            // when one is present.
            val fileName = parseMessagesFileInfoPayload(normalizedContent)?.fileName.orEmpty()
            if (fileName.isNotBlank()) "[文件] $fileName" else "[文件]"
        }
        "share_post" -> "[帖子分享]"
        "share_novel" -> "[小说分享]"
        "merge_forward" -> "[聊天记录]"
        "forward" -> "[转发消息]"
        "text" -> {
            // Text that parses as a group-invite card shows the invite label instead of its raw
            // JSON.
            if (inviteCard != null) "[群邀请]"
            else normalizedContent.ifBlank { "[空消息]" }
        }
        else -> {
            // Unknown or missing types use the same invite check, and otherwise fall back to a
            // generic "replied to a message" label when the content is blank.
            if (inviteCard != null) "[群邀请]"
            else normalizedContent.ifBlank { "回复了一条消息" }
        }
    }
}

/**
 * Zero or negative input gives an empty string. For example, 75 becomes "1:15" and 45 becomes
 * "45s".
 */
internal fun formatMessagesDuration(seconds: Int): String {
    if (seconds <= 0) return ""
    val min = seconds / 60
    val sec = seconds % 60
    return if (min > 0) String.format("%d:%02d", min, sec) else "${sec}s"
}

/**
 * Units are binary, so 1536 gives "1.5 KB" and 500 gives "500 B". Locale.US keeps the decimal
 * point as a dot in every locale.
 */
internal fun formatMessagesFileSize(bytes: Long): String {
    if (bytes <= 0) return ""
    val kb = 1024.0
    val mb = kb * 1024.0
    return when {
        bytes >= mb -> String.format(Locale.US, "%.1f MB", bytes / mb)
        bytes >= kb -> String.format(Locale.US, "%.1f KB", bytes / kb)
        else -> "$bytes B"
    }
}

/**
 * Width is divided by height, so 1080 by 1920 gives 0.5625. If either value is missing or not
 * positive, the fixed 1.5 is used.
 */
internal fun calculateMessagesAspectRatio(fileInfoPayload: MessagesFileInfoPayload?): Float {
    val width = fileInfoPayload?.width
    val height = fileInfoPayload?.height
    return if (width != null && height != null && width > 0 && height > 0) {
        width.toFloat() / height.toFloat()
    } else {
        1.5f
    }
}

// Preferences are scoped per IM storage key, sanitized to a safe file name.
private fun Context.getMessagesEmojiPrefs(): SharedPreferences = getSharedPreferences(
    "${EMOJI_PREF_NAME}_${UserSession.imStorageScopeKey.replace(Regex("[^A-Za-z0-9._-]"), "_")}",
    Context.MODE_PRIVATE,
)

/**
 * Stored pieces are trimmed, unknown tokens are dropped and duplicates are removed, keeping the
 * first 14. An empty stored value yields an empty list.
 */
internal fun loadRecentMessagesChatEmojis(context: Context): List<String> {
    val raw = context.getMessagesEmojiPrefs().getString(EMOJI_PREF_RECENT_KEY, null).orEmpty()
    return raw.split(EMOJI_SEPARATOR)
        .map { it.trim() }
        .filter { it.isNotEmpty() && MESSAGES_EMOJI_BY_TOKEN.containsKey(it) }
        .distinct()
        .take(14)
}

/**
 * New tokens go first and distinct keeps each token's first position. For example, stored [A,B]
 * plus used [B,C] gives [B,C,A]. The returned list is exactly what was written.
 */
internal fun persistRecentMessagesChatEmojis(context: Context, used: List<String>): List<String> {
    val next = (used + loadRecentMessagesChatEmojis(context))
        .filter { MESSAGES_EMOJI_BY_TOKEN.containsKey(it) }
        .distinct()
        .take(14)
    context.getMessagesEmojiPrefs()
        .edit()
        .putString(EMOJI_PREF_RECENT_KEY, next.joinToString(EMOJI_SEPARATOR))
        .apply()
    return next
}

/**
 * Text without any '[' returns early. Each search resumes at the end of the previous match, and
 * the LinkedHashSet keeps first-seen order and drops repeats.
 */
internal fun extractUsedMessagesChatEmojis(text: String): List<String> {
    if (text.isBlank() || !text.contains('[')) return emptyList()
    val out = LinkedHashSet<String>()
    var index = 0
    while (index < text.length) {
        val match = findNextMessagesEmojiToken(text, index) ?: break
        out.add(match.emoji.token)
        index = match.end
    }
    return out.toList()
}

/**
 * A selection is replaced and a collapsed cursor simply inserts; the cursor lands after the emoji.
 * An end before the start is treated as a cursor at the start.
 */
internal fun insertMessagesEmojiIntoField(value: TextFieldValue, emoji: String): TextFieldValue {
    val start = value.selection.start.coerceAtLeast(0)
    val end = value.selection.end.coerceAtLeast(start)
    val next = value.text.replaceRange(start, end, emoji)
    return TextFieldValue(next, TextRange(start + emoji.length))
}

internal fun deleteMessagesEmojiOrTextBeforeCursor(value: TextFieldValue): TextFieldValue {
    val start = value.selection.start.coerceAtLeast(0)
    val end = value.selection.end.coerceAtLeast(start)
    // A non-empty selection is deleted as a whole, and nothing else is removed.
    if (start != end) {
        val next = value.text.removeRange(start, end)
        return TextFieldValue(next, TextRange(start))
    }
    // A cursor at the very start has nothing to delete, so the value is returned unchanged.
    if (start <= 0) return value
    val before = value.text.substring(0, start)
    // An emoji token ending at the cursor is removed in one step. Otherwise exactly one code point
    // is removed, so a surrogate pair is deleted together.
    val token = messagesEmojiTokenAtEnd(before)
    val deleteStart = when {
        token != null -> start - token.length
        else -> value.text.offsetByCodePoints(start, -1)
    }
    val next = value.text.removeRange(deleteStart, start)
    return TextFieldValue(next, TextRange(deleteStart))
}

/**
 * Whitespace and one leading "@" are stripped so the label is never doubled, and a trailing space
 * separates the mention from what follows.
 */
internal fun insertMessagesMentionIntoField(value: TextFieldValue, mentionLabel: String): TextFieldValue {
    val label = mentionLabel.trim().removePrefix("@")
    val token = "@$label "
    val start = value.selection.start.coerceAtLeast(0)
    val end = value.selection.end.coerceAtLeast(start)
    // A space is added before the mention only when the preceding character is not whitespace. For
    // example, "hi" with the cursor at the end and label "@Ann" gives "hi @Ann ".
    val prefixNeedsSpace = start > 0 && value.text[start - 1].isWhitespace().not()
    val insertion = (if (prefixNeedsSpace) " " else "") + token
    val next = value.text.replaceRange(start, end, insertion)
    return TextFieldValue(next, TextRange(start + insertion.length))
}

// Breadth-first search through nested wrapper objects for the one carrying a ticket hash.
private fun findMessagesGroupInviteSource(root: JsonElement): JsonObject? {
    // Arrays and primitives at the top level are never searched.
    if (!root.isJsonObject) return null
    val queue = ArrayDeque<JsonObject>()
    queue.add(root.asJsonObject)
    while (queue.isNotEmpty()) {
        val item = queue.removeFirst()
        // The first match in breadth-first order wins, so an outer object with a ticket beats any
        // nested one.
        if (item.readString("ticket_hash", "ticketHash").isNotBlank()) {
            return item
        }
        // Only these wrapper keys are followed, and only when they hold objects; arrays and any
        // other keys are not searched.
        listOf("data", "payload", "card", "extra", "body", "invite").forEach { key ->
            item.get(key)
                ?.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
                ?.let(queue::add)
        }
    }
    return null
}

/**
 * Keys are tried in the given order; blank and JSON-null values are skipped, and the result is
 * empty when no key has text.
 */
private fun JsonObject.readString(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        get(key)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
    }.orEmpty()
}

/**
 * Prefix for the preferences file name; the sanitized IM scope key is appended to it.
 */
private const val EMOJI_PREF_NAME = "chat_emoji_panel"

private const val EMOJI_PREF_RECENT_KEY = "recent_emoji_tokens"

/**
 * Separator between stored tokens, used by both the join on save and the split on load.
 */
private const val EMOJI_SEPARATOR = "\u0001"
