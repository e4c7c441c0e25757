package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

/**
 * 书籍排行项
 */
data class BookRankItem(
    @SerializedName("book_id")
    val bookId: Long = 0,  // 小说ID

    @SerializedName("rank_position")
    val rankPosition: Int = 0,  // 排名位置

    @SerializedName("book_title")
    val bookTitle: String = "",  // 小说名称

    @SerializedName("book_cover")
    val bookCover: String = "",  // 封面图片URL

    @SerializedName("book_intro")
    val bookIntro: String = "",  // 书籍简介

    @SerializedName("author_name")
    val authorName: String = "",  // 作者名

    @SerializedName("update_time")
    val updateTime: String = "",  // 更新时间

    @SerializedName("has_read")
    val hasRead: Int? = null  // 是否已读
)
