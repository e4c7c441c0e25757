package com.example.hutaoappv1.data.model

/**
 * 统一书籍搜索结果项。
 *
 * 各来源的搜索结果映射为该结构。
 *
 * @property source 结果来源书源。
 * @property title 小说标题。
 * @property author 小说作者。
 * @property intro 简介文本。
 * @property cover 封面地址。
 * @property status 连载或完结状态。
 * @property category 分类或标签文本。
 * @property wordCount 字数文案。
 * @property score 评分文案。
 * @property bookId 泛用图书 ID。
 * @property articleId 文章 ID；可为空。
 * @property mark mark 标识。
 * @property bookType 书籍类型。
 * @property extra 额外信息补充位，保留来源特有字段。
 */
data class UnifiedSearchItem(
    val source: SearchSource,
    val title: String = "",
    val author: String = "",
    val intro: String = "",
    val cover: String = "",
    val status: String = "",
    val category: String = "",
    val wordCount: String = "",
    val score: String = "",
    val bookId: String = "",
    val articleId: Long? = null,
    val mark: String = "",
    val bookType: Int = 0,
    val extra: Map<String, String> = emptyMap()
)
