package com.example.hutaoappv1.ui.reader_v2

/**
 * 阅读页面书架分组
 */
data class ReaderBookshelfGroup(
    val groupId: Int, // 分组ID
    val groupName: String, // 分组名称
    val groupDesc: String, // 分组说明
    val bookCount: Int // 书籍数量
)
