/*
 * A single home notice entry, with a default on every field so it can be built without arguments.
 */
package com.example.hutaoappv1.data.model

data class HomeNoticeItem(
    val noticeId: Long =0,
    val title: String = "",
    val postId: Long = 0,
    val jumpType: String = "bbs_post"
)
