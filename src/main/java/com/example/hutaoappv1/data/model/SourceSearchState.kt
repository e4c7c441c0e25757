package com.example.hutaoappv1.data.model

/**
 * 单源搜索状态模型。
 *
 * 用于记录每个书源在一次聚合搜索中的独立状态。
 *
 * @property source 当前书源类型。
 * @property items 当前书源累计搜索结果。
 * @property isLoading 当前书源是否正在加载。
 * @property error 当前书源错误信息；null 表示无错误。
 * @property hasMore 当前书源是否还有下一页。
 * @property currentPage 当前书源已经成功加载到的页码。
 * @property hasSearched 当前书源是否已经执行过至少一次搜索。
 */
data class SourceSearchState(
    val source: SearchSource,
    val items: List<UnifiedSearchItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
    val currentPage: Int = 1,
    val hasSearched: Boolean = false
)
