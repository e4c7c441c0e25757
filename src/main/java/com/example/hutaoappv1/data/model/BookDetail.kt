package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

/**
 * 书籍详情信息
 */
data class BookDetail(
    @SerializedName("book_id")
    val bookId: Long = 0,
    @SerializedName("book_title")
    val bookTitle: String = "",
    @SerializedName("book_abstract")
    val bookAbstract: String = "",  // 书籍简介
    @SerializedName("book_cover")
    val bookCover: String = "",  // 书籍封面URL
    @SerializedName("author_name")
    val authorName: String = "",  // 作者名称
    @SerializedName("author_avatar")
    val authorAvatar: String = "",  // 作者头像URL
    @SerializedName("article_num")
    val articleNum: Int = 0,  // 章节总数
    val sucstatus: String = "",  // 完结状态
    val categories: List<String> = emptyList(),  // 分类列表
    val chapters: List<ChapterInfo> = emptyList(),  // 章节列表
    @SerializedName("is_in_bookshelf")
    val isInBookshelf: Int = 0  // 是否在书架
)
