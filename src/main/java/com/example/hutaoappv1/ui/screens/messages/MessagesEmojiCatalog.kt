/*
 * Holds a fixed list of bracketed emoji tokens, each tied to a drawable, and builds two views of
 * it once, when the file loads: a map keyed by token and the token list ordered longest first.
 * messagesTextHasEmojiToken gives a quick yes or no through the map keys.
 * findNextMessagesEmojiToken finds the leftmost token at or after a given index and reports its
 * start, exclusive end and entry. messagesEmojiTokenAtEnd checks the ordered list against the end
 * of the text. All three read the same catalog, so a new entry reaches every lookup.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.R

/** 本地表情目录：token -> 名称与 drawable。 */
val MESSAGES_EMOJI_CATALOG: List<MessagesEmoji> = listOf(
    MessagesEmoji("[微笑]", "im_emoji_star_smile", R.drawable.im_emoji_star_smile),
    MessagesEmoji("[开心]", "im_emoji_star_happy", R.drawable.im_emoji_star_happy),
    MessagesEmoji("[大笑]", "im_emoji_star_laugh", R.drawable.im_emoji_star_laugh),
    MessagesEmoji("[偷笑]", "im_emoji_star_snicker", R.drawable.im_emoji_star_snicker),
    MessagesEmoji("[捂脸]", "im_emoji_star_facepalm", R.drawable.im_emoji_star_facepalm),
    MessagesEmoji("[捂脸哭]", "im_emoji_star_facepalm_cry", R.drawable.im_emoji_star_facepalm_cry),
    MessagesEmoji("[捂脸哭笑]", "im_emoji_star_facepalm_laugh_cry", R.drawable.im_emoji_star_facepalm_laugh_cry),
    MessagesEmoji("[害羞]", "im_emoji_star_shy", R.drawable.im_emoji_star_shy),
    MessagesEmoji("[脸红]", "im_emoji_star_blush", R.drawable.im_emoji_star_blush),
    MessagesEmoji("[可怜]", "im_emoji_star_puppy_eyes", R.drawable.im_emoji_star_puppy_eyes),
    MessagesEmoji("[委屈]", "im_emoji_star_wronged", R.drawable.im_emoji_star_wronged),
    MessagesEmoji("[大哭]", "im_emoji_star_sob", R.drawable.im_emoji_star_sob),
    MessagesEmoji("[流泪]", "im_emoji_star_tear", R.drawable.im_emoji_star_tear),
    MessagesEmoji("[生气]", "im_emoji_star_angry", R.drawable.im_emoji_star_angry),
    MessagesEmoji("[抓狂]", "im_emoji_star_frantic", R.drawable.im_emoji_star_frantic),
    MessagesEmoji("[震惊]", "im_emoji_star_shocked", R.drawable.im_emoji_star_shocked),
    MessagesEmoji("[疑问]", "im_emoji_star_question", R.drawable.im_emoji_star_question),
    MessagesEmoji("[无语]", "im_emoji_star_speechless", R.drawable.im_emoji_star_speechless),
    MessagesEmoji("[汗]", "im_emoji_star_sweat", R.drawable.im_emoji_star_sweat),
    MessagesEmoji("[困]", "im_emoji_star_sleepy", R.drawable.im_emoji_star_sleepy),
    MessagesEmoji("[点赞]", "im_emoji_star_thumbsup", R.drawable.im_emoji_star_thumbsup),
    MessagesEmoji("[比心]", "im_emoji_star_heart", R.drawable.im_emoji_star_heart),
    MessagesEmoji("[抱抱]", "im_emoji_star_hug", R.drawable.im_emoji_star_hug),
    MessagesEmoji("[拜托]", "im_emoji_star_please", R.drawable.im_emoji_star_please),
    MessagesEmoji("[亲亲]", "im_emoji_star_kiss", R.drawable.im_emoji_star_kiss),
    MessagesEmoji("[飞吻]", "im_emoji_star_blow_kiss", R.drawable.im_emoji_star_blow_kiss),
    MessagesEmoji("[吃瓜]", "im_emoji_star_eat_melon", R.drawable.im_emoji_star_eat_melon),
    MessagesEmoji("[裂开]", "im_emoji_star_cracked", R.drawable.im_emoji_star_cracked),
    MessagesEmoji("[发财]", "im_emoji_star_rich", R.drawable.im_emoji_star_rich),
    MessagesEmoji("[666]", "im_emoji_star_666", R.drawable.im_emoji_star_666),
    MessagesEmoji("[收到]", "im_emoji_star_received", R.drawable.im_emoji_star_received),
    MessagesEmoji("[谢谢]", "im_emoji_star_thanks", R.drawable.im_emoji_star_thanks),
    MessagesEmoji("[晚安]", "im_emoji_star_good_night", R.drawable.im_emoji_star_good_night),
    MessagesEmoji("[早安]", "im_emoji_star_good_morning", R.drawable.im_emoji_star_good_morning),
    MessagesEmoji("[加油]", "im_emoji_star_cheer", R.drawable.im_emoji_star_cheer),
    MessagesEmoji("[冲]", "im_emoji_star_rush", R.drawable.im_emoji_star_rush),
    MessagesEmoji("[干杯]", "im_emoji_star_cheers", R.drawable.im_emoji_star_cheers),
    MessagesEmoji("[摸摸]", "im_emoji_star_pat", R.drawable.im_emoji_star_pat),
    MessagesEmoji("[贴贴]", "im_emoji_star_cuddle", R.drawable.im_emoji_star_cuddle),
    MessagesEmoji("[期待]", "im_emoji_star_expect", R.drawable.im_emoji_star_expect),
    MessagesEmoji("[骄傲]", "im_emoji_star_proud", R.drawable.im_emoji_star_proud),
    MessagesEmoji("[嫌弃]", "im_emoji_star_disdain", R.drawable.im_emoji_star_disdain),
    MessagesEmoji("[白眼]", "im_emoji_star_eye_roll", R.drawable.im_emoji_star_eye_roll),
    MessagesEmoji("[害怕]", "im_emoji_star_scared", R.drawable.im_emoji_star_scared),
    MessagesEmoji("[晕]", "im_emoji_star_dizzy", R.drawable.im_emoji_star_dizzy),
    MessagesEmoji("[吐血]", "im_emoji_star_spit_blood", R.drawable.im_emoji_star_spit_blood),
    MessagesEmoji("[跪了]", "im_emoji_star_defeated", R.drawable.im_emoji_star_defeated),
)

/**
 * associateBy keeps the last entry when a token repeats; the tokens here are all distinct, so each
 * entry has its own key.
 */
val MESSAGES_EMOJI_BY_TOKEN: Map<String, MessagesEmoji> =
    MESSAGES_EMOJI_CATALOG.associateBy { it.token }

/**
 * sortedByDescending is stable, so tokens of equal length keep catalog order. For "ok[捂脸哭]",
 * firstOrNull tries the six-character "[捂脸哭笑]" first, which fails endsWith, and then reaches
 * "[捂脸哭]" before any shorter token is checked.
 */
val MESSAGES_EMOJI_TOKENS_BY_LENGTH_DESC: List<String> =
    MESSAGES_EMOJI_CATALOG.map { it.token }.sortedByDescending { it.length }

/** 快速判断：文本是否包含任一已知表情 token。 */
fun messagesTextHasEmojiToken(text: String): Boolean {
    // Empty text returns at once, since nothing can match.
    if (text.isEmpty()) return false
    // Every token begins with '[', so text without one cannot hold a token, and the per-key scan
    // below is skipped.
    if (!text.contains('[')) return false
    // any stops at the first key it finds; in the worst case every key is searched through the
    // whole text.
    return MESSAGES_EMOJI_BY_TOKEN.keys.any { key -> text.contains(key) }
}

/**
 * 从 fromIndex 起扫描，返回起点最靠前的一个表情命中；
 * 起点相同时取 token 更长的（如 "[捂脸哭]" 优先于 "[捂脸]"）。
 */
fun findNextMessagesEmojiToken(text: String, fromIndex: Int): MessagesEmojiMatch? {
    // Int.MAX_VALUE is larger than any index, so the first token found always becomes the best so
    // far.
    var bestIndex = Int.MAX_VALUE
    var bestEmoji: MessagesEmoji? = null
    for (emoji in MESSAGES_EMOJI_CATALOG) {
        val idx = text.indexOf(emoji.token, fromIndex)
        if (idx < 0) continue
        // A later entry wins only if it starts earlier, or starts at the same index with a longer
        // token; a tie of equal length keeps the earlier catalog entry. For "x[汗][困]" from 0,
        // "[汗]" is found at 1 and "[困]" at 4, so index 1 stays best.
        if (idx < bestIndex || (idx == bestIndex && emoji.token.length > (bestEmoji?.token?.length ?: 0))) {
            bestIndex = idx
            bestEmoji = emoji
        }
    }
    // No token occurs at or after fromIndex, so the result is null.
    val found = bestEmoji ?: return null
    // The end is exclusive: "[汗]" at index 1 gives end 4, so start until end covers exactly the
    // token, and a caller can resume scanning from end.
    return MessagesEmojiMatch(bestIndex, bestIndex + found.token.length, found)
}

/**
 * 返回文本末尾的表情 token（较长的 token 优先匹配），没有则返回 null。
 */
fun messagesEmojiTokenAtEnd(text: String): String? =
    MESSAGES_EMOJI_TOKENS_BY_LENGTH_DESC.firstOrNull { token -> text.endsWith(token) }
