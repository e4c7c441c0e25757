package com.example.hutaoappv1.ui.v2.profile

/** 历史页一次拉取结果：列表 + 总页数 */
internal data class HistoryV2Result(val list: List<ReadHistoryV2Item>, val totalPages: Int)
