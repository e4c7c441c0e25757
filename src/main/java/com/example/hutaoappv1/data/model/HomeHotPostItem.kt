/*
 * Describes one hot-post card; jumpType is "bbs_post" unless another value is given.
 */
package com.example.hutaoappv1.data.model

data class HomeHotPostItem(
    val hotId: Long = 0L,
    val title: String = "",
    val intro: String = "",
    val coverUrl: String = "",
    val postId: Long = 0L,
    val jumpType: String = "bbs_post"
)
