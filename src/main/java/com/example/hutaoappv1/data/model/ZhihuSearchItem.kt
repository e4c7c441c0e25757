/*
 * Holds one search result, with an empty or zero default for every field.
 */
package com.example.hutaoappv1.data.model

data class ZhihuSearchItem(
    val title: String = "",
    val mark: String = "",
    val cover: String = "",
    val author: String = "",
    val intro: String = "",
    val articleNum: Int = 0
)
