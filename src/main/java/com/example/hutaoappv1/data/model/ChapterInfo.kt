/*
 * Describes one chapter entry. Gson's SerializedName maps its snake_case JSON keys onto these
 * fields, and the author name and avatar may be null.
 */
package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

data class ChapterInfo(
    @SerializedName("article_id")
    val articleId: Long = 0,

    @SerializedName("article_sort")
    val articleSort: Int = 0,

    @SerializedName("article_title")
    val articleTitle: String = "",

    @SerializedName("author_name")
    val authorName: String? = null,

    @SerializedName("author_avatar")
    val authorAvatar: String? = null
)
