/*
 * Supplies fixed sample data: notice entries, chat threads, and per-chat messages and group
 * members. The two lists are built once, when the object is first used. The three functions look
 * things up by chat id. findThread searches chatThreads. chatMessages and groupMembers give only
 * one id its own data and give every other string the same fallback content, so they never return
 * an empty list, even when findThread returns null.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.ui.graphics.Color

internal object MessageMockData {
    /**
     * Entries follow NoticeItem's positional constructor order, so reordering its parameters could
     * silently shift these values.
     */
    val noticeItems = listOf(
        NoticeItem("comment_reply", "评论回复", "书友小明 回复了你的评论", "3分钟前", 5, Icons.Filled.Message, Color(0xFFEAF3FF), Color(0xFF2F80ED)),
        NoticeItem("likes", "收到的赞", "书友星辰 赞了你的评论", "12分钟前", 12, Icons.Filled.Favorite, Color(0xFFFFEEF0), Color(0xFFFF5A5F)),
        NoticeItem("system", "系统通知", "你关注的《深海余烬》已更新", "1小时前", 3, Icons.Filled.Notifications, Color(0xFFFFF5E5), Color(0xFFFFB100))
    )

    /**
     * Five threads with distinct ids. Only group_deep_sea has its own messages and members below.
     */
    val chatThreads = listOf(
        ChatThread("group_deep_sea", "深海余烬讨论群", "书友小明: 最新章节太炸了！", "刚刚", 28, "深", Color(0xFFE6F0FF), Color(0xFF2C7BE5), true, 2),
        ChatThread("friend_xingchen", "书友星辰", "你看到最新更新了吗？", "10分钟前", 2, "书", Color(0xFFF8E9FF), Color(0xFF8D54D9), false, 1),
        ChatThread("group_webnovel", "网文交流群", "追书人: 有什么好书推荐吗", "30分钟前", 15, "网", Color(0xFFE7F8EA), Color(0xFF34A853), true, 2),
        ChatThread("friend_moran", "墨染书香", "好的，回头聊~", "1小时前", 0, "墨", Color(0xFFE7F5F4), Color(0xFF49AFA8), false, 1),
        ChatThread("group_huanyu", "宿命之环书友会", "夜读者: 今天更新太短了", "2小时前", 5, "宿", Color(0xFFF4EEFF), Color(0xFF6D55D8), true, 2)
    )

    /**
     * Returns the first thread whose id equals chatId exactly, or null for an unknown id. For
     * example, "group_webnovel" yields the third entry.
     */
    fun findThread(chatId: String) = chatThreads.firstOrNull { it.id == chatId }

    /**
     * Builds a new list on each call. Any id other than group_deep_sea, including one findThread
     * rejects, gets the same five-message fallback.
     */
    fun chatMessages(chatId: String): List<ChatMessage> = when (chatId) {
        "group_deep_sea" -> listOf(
            ChatMessage("1", "书友小明", "书", false, "大家好！新人报道"),
            ChatMessage("2", "追书人", "追", false, "欢迎欢迎！ 你也是深海余烬的书迷吗？"),
            ChatMessage("3", "书友小明", "书", false, "是的！追了好久了"),
            ChatMessage("4", "我", "我", true, "欢迎新人！ 最新章节看了吗？"),
            ChatMessage("5", "夜读者", "夜", false, "最新章节太炸了，信息量好大"),
            ChatMessage("6", "阅读达人", "阅", false, "有没有人注意到第518章那个细节？ 前面第203章就埋了伏笔"),
            ChatMessage("7", "我", "我", true, "注意到了！ 远瞳的伏笔回收真的厉害"),
            ChatMessage("8", "书友小明", "书", false, "最新章节太炸了！")
        )
        else -> listOf(
            ChatMessage("1", "墨染书香", "墨", false, "刚看到你在评论区的发言"),
            ChatMessage("2", "我", "我", true, "哈哈，最近这本书确实很好看"),
            ChatMessage("3", "墨染书香", "墨", false, "你更喜欢悬疑还是克系风格？"),
            ChatMessage("4", "我", "我", true, "两种都喜欢，氛围感强的我都会追"),
            ChatMessage("5", "墨染书香", "墨", false, "好的，回头给你推几本~")
        )
    }

    /**
     * The deep-sea chat yields seven members and every other id yields four. Both lists start with
     * the "self" entry, which is the only one passing the trailing true argument.
     */
    fun groupMembers(chatId: String): List<GroupMember> = when (chatId) {
        "group_deep_sea" -> listOf(
            GroupMember("self", "我", "我", Color(0xFFF0F0F0), Color(0xFF555555), true),
            GroupMember("1", "书友小明", "书", Color(0xFFEAF3FF), Color(0xFF2F80ED)),
            GroupMember("2", "追书人", "追", Color(0xFFE7F8EA), Color(0xFF34A853)),
            GroupMember("3", "夜读者", "夜", Color(0xFFFFF5CF), Color(0xFFB38300)),
            GroupMember("4", "阅读达人", "阅", Color(0xFFFFE8E8), Color(0xFFE87070)),
            GroupMember("5", "远航", "远", Color(0xFFF3E8FF), Color(0xFF8F5AD8)),
            GroupMember("6", "潮声", "潮", Color(0xFFE5F4FF), Color(0xFF2D9CDB))
        )
        else -> listOf(
            GroupMember("self", "我", "我", Color(0xFFF0F0F0), Color(0xFF555555), true),
            GroupMember("1", "书友星辰", "书", Color(0xFFF8E9FF), Color(0xFF8D54D9)),
            GroupMember("2", "追书人", "追", Color(0xFFE7F8EA), Color(0xFF34A853)),
            GroupMember("3", "夜读者", "夜", Color(0xFFFFF5CF), Color(0xFFB38300))
        )
    }
}
