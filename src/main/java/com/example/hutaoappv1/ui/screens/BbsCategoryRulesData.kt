package com.example.hutaoappv1.ui.screens

/** 版规数据 */
internal data class BbsCategoryRulesData(
    val cateId: Int,
    val cateName: String,
    val rules: String,
    val updateNickname: String,
    val updateAvatar: String,
    val updateTime: String
)
