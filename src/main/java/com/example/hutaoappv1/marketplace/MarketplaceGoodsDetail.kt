package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 商品详情
 *
 * 说明：
 * - 字段命名沿用接口返回的 snake_case。
 * - 所有字段都有默认值，JSON 中缺失的字段取默认值。
 */
data class MarketplaceGoodsDetail(
    val goods_id: Long = 0L, // 商品ID

    val goods_name: String = "", // 商品名称
    val goods_subtitle: String = "", // 副标题
    val goods_desc: String = "", // 商品描述

    val goods_cover: String = "", // 商品封面图

    val goods_type: Int = 0, // 商品类型
    val goods_type_text: String = "", // 商品类型文本

    val price_type: Int = 0, // 价格类型
    val price: Int = 0, // 价格
    val price_display: String = "", // 价格展示文本

    val stock_type: Int = 0, // 库存类型
    val total_stock: Int = 0, // 总库存
    val remain_stock: Int = 0, // 剩余库存
    val stock_status: String = "", // 库存状态
    val stock_text: String = "", // 库存展示文本

    val delivery_type: Int = 0, // 发货类型
    val delivery_type_text: String = "", // 发货类型文本
    val delivery_config: JsonElement? = null, // 发货配置（JSON）
    val delivery_config_summary: String = "", // 发货配置摘要

    val limit_type: Int = 0, // 限购类型
    val limit_num: Int = 0, // 限购数量
    val limit_text: String = "", // 限购展示文本

    val sale_count: Int = 0, // 已销售数量
    val view_count: Int = 0, // 浏览量

    val is_hot: Int = 0, // 是否热门
    val is_new: Int = 0, // 是否新品
    val is_recommend: Int = 0, // 是否推荐

    val images: List<MarketplaceGoodsImage> = emptyList(), // 商品展示图列表
    val categories: List<MarketplaceCategory> = emptyList(), // 所属分类列表

    val time_rule: MarketplaceTimeRule = MarketplaceTimeRule(), // 时间规则
    val time_rules_detail: List<JsonObject> = emptyList() // 时间规则详情列表
)
