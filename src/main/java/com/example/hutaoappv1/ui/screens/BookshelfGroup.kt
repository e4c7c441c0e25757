package com.example.hutaoappv1.ui.screens

/**
 * 书架分组数据类
 */
data class BookshelfGroup(
    val groupId: Int,           // 分组ID
    val groupName: String,      // 分组名称
    val groupDesc: String,      // 分组描述
    val groupCover: String,     // 分组封面
    val coverUrl: String,       // 封面URL
    val groupColor: String,    // 分组颜色
    val sort: Int,              // 排序
    val isPublic: Int,          // 是否公开
    val bookCount: Int          // 书籍数量
)
