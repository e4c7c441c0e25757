/*
 * Builds the chat screen's MessagesChatMessage from a stored ImMessageEntity. The msgType decides
 * which payload parsers run and how the text, content type, media and action URLs, title, subtitle
 * and meta are filled. Share covers are made absolute by normalizeMessagesShareCoverUrl. The reply
 * preview comes from resolveMessagesReplyPreview, which may call back into toMessagesChatMessage
 * for the replied-to entity with replySource = null, so the recursion stops after one level.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImMessageEntity

/**
 * replySource is the replied-to entity. It is only consulted when the stored reply type and
 * content are both blank, and as the last fallback for the reply sender name.
 */
internal fun ImMessageEntity.toMessagesChatMessage(replySource: ImMessageEntity? = null): MessagesChatMessage {
    // Falls back to the first character of the display nickname, or "" when that is null or empty.
    val senderInitial = senderShortName.ifBlank {
        senderDisplayNickname?.firstOrNull()?.toString().orEmpty()
    }
    // Status 2 is treated as recalled. It overrides both text and contentType with a plain text
    // notice, whatever the msgType.
    val recalled = status == 2
    val filePayload = parseMessagesFileInfoPayload(fileInfo)
    // Type-specific payloads are only parsed for their own msgType. fileInfo is parsed for every
    // message because file, video and voice fields all read from it.
    val forwardPayload = if (msgType == "forward") {
        parseMessagesForwardSnapshotPayload(content)
    } else {
        null
    }
    val sharedNovelPayload = if (msgType == "share_novel") {
        parseMessagesNovelSharePayload(content)
    } else {
        null
    }
    val sharedPostPayload = if (msgType == "share_post") {
        parseMessagesPostSharePayload(content)
    } else {
        null
    }
    val mergeForwardId = if (msgType == "merge_forward") {
        parseMessagesMergeForwardId(content)
    } else {
        ""
    }
    // The group invite is parsed for every message. In text and contentType it only wins after all
    // listed msgTypes fail to match, but in title and subtitle it is checked first.
    val groupInvitePayload = parseMessagesGroupInvitePayload(content)
    // Cover for shared novels/posts, falling back to the message's own cover, file and local path
    val mediaRawUrl = when (msgType) {
        "share_novel" -> sharedNovelPayload?.coverUrl.orEmpty()
        "share_post" -> sharedPostPayload?.coverUrl.orEmpty()
        else -> ""
    }.ifBlank { coverUrl.orEmpty() }.ifBlank { fileUrl.orEmpty() }.ifBlank { localPath.orEmpty() }
    // The normalized value is only used for share_novel and share_post in mediaUrl.
    val normalizedMediaRawUrl = normalizeMessagesShareCoverUrl(mediaRawUrl)
    // Recall needs an outgoing, unrecalled message with a server msgId, no more than 120_000 ms
    // after createTime. With createTime 1_000_000, a check at 1_120_000 allows recall and one at
    // 1_120_001 does not.
    val canRecall = isOutgoing && !recalled && msgId != null && System.currentTimeMillis() - createTime <= 120_000L
    return MessagesChatMessage(
        id = localId.toString(),
        senderUid = senderUid,
        senderName = senderDisplayNickname?.takeIf { it.isNotBlank() } ?: senderNickname,
        senderShortName = senderInitial,
        senderAvatar = senderAvatar.orEmpty(),
        isSelf = isOutgoing,
        text = when {
            // For others' messages the notice uses the display nickname, or the plain nickname
            // when the display nickname is blank.
            recalled -> if (isOutgoing) "你撤回了一条消息" else "${senderDisplayNickname.ifBlank { senderNickname }.ifBlank { "" }} 撤回了一条消息"
            // Command messages show a parsed preview instead of their raw content.
            msgType == "command" -> parseMessagesCommandPreview(content)
            // Media and card types get empty text, so the UI must render them from contentType and
            // the URL, title and subtitle fields.
            msgType == "image" -> ""
            msgType == "video" -> ""
            msgType == "voice" -> ""
            msgType == "sticker" -> ""
            msgType == "forward" -> ""
            msgType == "share_novel" -> ""
            msgType == "share_post" -> ""
            msgType == "merge_forward" -> ""
            msgType == "file" -> ""
            // A parsed invite blanks the text only when none of the listed msgTypes matched.
            groupInvitePayload != null -> ""
            else -> content
        },
        createTime = createTime,
        serverMsgId = msgId,
        sendStatus = sendStatus,
        errorMessage = errorMessage.orEmpty(),
        isRecalled = recalled,
        canRecall = canRecall,
        contentType = when {
            // This is checked first, so a recalled image or file renders as the text notice.
            recalled -> "text"
            msgType == "image" -> "image"
            msgType == "video" -> "video"
            msgType == "voice" -> "voice"
            msgType == "sticker" -> "sticker"
            msgType == "forward" -> "forward"
            msgType == "share_novel" -> "share_novel"
            msgType == "share_post" -> "share_post"
            msgType == "merge_forward" -> "merge_forward"
            msgType == "file" -> "file"
            groupInvitePayload != null -> "group_invite"
            else -> "text"
        },
        mediaUrl = when (msgType) {
            "image",
            "sticker" -> fileUrl.orEmpty().ifBlank { localPath.orEmpty() }
            "video" -> coverUrl.orEmpty().ifBlank { thumbnailLocalPath.orEmpty() }.ifBlank { fileUrl.orEmpty() }.ifBlank { localPath.orEmpty() }
            "share_novel",
            "share_post" -> normalizedMediaRawUrl
            else -> ""
        },
        localMediaUrl = localPath.orEmpty(),
        actionUrl = when (msgType) {
            "file",
            "video",
            "voice" -> fileUrl.orEmpty().ifBlank { localPath.orEmpty() }
            else -> ""
        },
        title = when {
            // Invite, file, forward and share titles each fall back to "" when their payload is
            // missing.
            groupInvitePayload != null -> groupInvitePayload.groupName.ifBlank { "" }
            msgType == "file" -> filePayload?.fileName.orEmpty().ifBlank { "" }
            msgType == "forward" -> forwardPayload?.senderName.orEmpty().ifBlank { "" }
            msgType == "share_novel" -> sharedNovelPayload?.bookName.orEmpty().ifBlank { "" }
            msgType == "share_post" -> sharedPostPayload?.title.orEmpty().ifBlank { "" }
            else -> ""
        },
        subtitle = when {
            groupInvitePayload != null -> groupInvitePayload.inviterName?.takeIf { it.isNotBlank() }
                ?: "邀请你加入群聊"
            // Video reuses the file-size subtitle. A missing payload formats size 0.
            msgType == "file" || msgType == "video" -> formatMessagesFileSize(filePayload?.fileSize ?: 0L)
            msgType == "forward" -> formatMessagesForwardPreview(forwardPayload)
            msgType == "share_novel" -> sharedNovelPayload?.author ?: ""
            msgType == "share_post" -> sharedPostPayload?.contentText ?: ""
            // The merge-forward id is shown as the subtitle only when parsing produced a non-blank
            // id.
            msgType == "merge_forward" && mergeForwardId.isNotBlank() -> mergeForwardId
            else -> ""
        },
        meta = when (msgType) {
            "voice",
            "video" -> formatMessagesDuration(filePayload?.duration ?: 0)
            "share_novel" -> sharedNovelPayload?.articleTitle ?: ""
            "forward" -> forwardPayload?.originalTime ?: ""
            "share_post" -> sharedPostPayload?.authorNickname ?: ""
            else -> ""
        },
        aspectRatio = calculateMessagesAspectRatio(filePayload),
        bookId = sharedNovelPayload?.bookId ?: 0,
        articleId = sharedNovelPayload?.articleId ?: 0,
        postId = sharedPostPayload?.postId ?: 0L,
        mergeId = mergeForwardId,
        fileId = fileId.orEmpty(),
        coverFileId = coverFileId.orEmpty(),
        localId = localId,
        replyToMsgId = replyToMsgId,
        replyPreview = resolveMessagesReplyPreview(
            replyMsgType = replyToMsgType,
            replyContent = replyToContent,
            replySource = replySource
        ),
        replySenderName = replyToSenderName.orEmpty().ifBlank {
            // The stored sender name falls back to the stored uid, then to the source's display
            // nickname or nickname.
            replyToSenderUid.orEmpty()
        }.ifBlank {
            replySource?.senderDisplayNickname?.takeIf { it.isNotBlank() }
                ?: replySource?.senderNickname.orEmpty()
        },
        atUids = atUids.orEmpty(),
        isAtAll = isAtAll,
        inviteTicketHash = groupInvitePayload?.ticketHash.orEmpty(),
        inviteGroupId = groupInvitePayload?.groupId.orEmpty()
    )
}

// Resolves protocol-relative and relative paths against the server origin
private fun normalizeMessagesShareCoverUrl(raw: String): String {
    // Input is trimmed first, so whitespace around an absolute URL does not block the scheme
    // checks.
    val value = raw.trim()
    if (value.isBlank()) {
        return ""
    }
    if (value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("https://", ignoreCase = true) ||
        value.startsWith("content://", ignoreCase = true) ||
        value.startsWith("file://", ignoreCase = true)
    ) {
        return value
    }
    if (value.startsWith("//")) {
        return "https:$value"
    }
    // The trailing slash is removed from base, so "/img/a.png" and "img/a.png" both yield base +
    // "/img/a.png" with a single slash.
    val base = "http://203.0.113.10:54726/".trimEnd('/')
    return if (value.startsWith("/")) {
        "$base$value"
    } else {
        "$base/${value.trimStart('/')}"
    }
}

/**
 * Tries the stored reply fields first, then the replied-to entity, then a generic "replied to a
 * message" placeholder.
 */
private fun resolveMessagesReplyPreview(
    replyMsgType: String?,
    replyContent: String?,
    replySource: ImMessageEntity?
): String {
    // One non-blank field is enough to use the stored reply data.
    if (!replyMsgType.isNullOrBlank() || !replyContent.isNullOrBlank()) {
        return formatMessagesReplyPreview(replyMsgType, replyContent)
    }
    val source = replySource ?: return "回复了一条消息"
    // A recalled source shows the "message was recalled" text instead of its content.
    if (source.status == 2) {
        return "该消息已被撤回"
    }
    // The source's display text is reused. Media and card types produce empty text and fall back
    // to the placeholder.
    val inferred = source.toMessagesChatMessage(replySource = null).text
    return inferred.ifBlank { "回复了一条消息" }
}
