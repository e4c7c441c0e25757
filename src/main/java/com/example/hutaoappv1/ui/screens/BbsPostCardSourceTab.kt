/*
 * Lists the picker's source tabs, each with a label and an empty-list message.
 */
package com.example.hutaoappv1.ui.screens

internal enum class BbsPostCardSourceTab(val label: String, val emptyText: String) {
    MY_POSTS("我的帖子", "你还没有可插入的帖子"),
    HISTORY("浏览历史", "暂无浏览历史"),
    COLLECTS("我的收藏", "暂无收藏帖子"),
}
