package com.example.hutaoappv1.marketplace

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 积分商城API服务
 */
interface MarketplaceApiService {

    /**
     * 获取用户信息（积分、登录状态）
     */
    @POST("api/app/an/a/api/get_user_info.php")
    suspend fun getUserInfo(@Body request: MarketplaceAuthRequest): MarketplaceResponse<JsonObject>

    /**
     * 获取分类列表
     */
    @POST("api/app/an/a/api/jishi/get_marketplace_categories.php")
    suspend fun getCategories(@Body request: MarketplaceBaseRequest): MarketplaceResponse<JsonObject>

    /**
     * 获取商品列表
     */
    @POST("api/app/an/a/api/jishi/get_marketplace_goods.php")
    suspend fun getGoods(@Body request: MarketplaceGoodsListRequest): MarketplaceResponse<JsonObject>

    /**
     * 获取商品详情
     */
    @POST("api/app/an/a/api/jishi/get_marketplace_goods_detail.php")
    suspend fun getGoodsDetail(@Body request: MarketplaceGoodsDetailRequest): MarketplaceResponse<JsonObject>

    /**
     * 获取订单列表
     */
    @POST("api/app/an/a/api/jishi/get_my_orders.php")
    suspend fun getOrders(@Body request: MarketplaceOrdersRequest): MarketplaceResponse<JsonObject>

    /**
     * 根据订单ID查询订单详情
     */
    @POST("api/app/an/a/api/jishi/get_order_detail.php")
    suspend fun getOrderDetail(@Body request: MarketplaceOrderDetailRequest): MarketplaceResponse<JsonObject>

    /**
     * 兑换实体商品
     */
    @POST("api/app/an/a/api/jishi/exchange_goods.php")
    suspend fun exchangeGoods(@Body request: MarketplaceExchangeGoodsRequest): MarketplaceResponse<JsonObject>
    
    /**
     * 广告换积分 - 获取广告任务
     */
    @POST("api/app/an/a/api/jishi/exchange_ad_goods.php")
    suspend fun exchangeAdGoods(@Body request: MarketplaceExchangeAdGoodsRequest): MarketplaceResponse<JsonObject>

    /**
     * 获取广告任务状态
     */
    @POST("api/app/an/a/api/jishi/get_ad_goods_status.php")
    suspend fun getAdStatus(@Body request: MarketplaceAdStatusRequest): MarketplaceResponse<JsonObject>
    
    /**
     * 兑换码验证
     */
    @POST("api/app/an/a/api/redeem_code.php")
    suspend fun redeemCode(@Body request: RedeemCodeRequest): MarketplaceResponse<JsonObject>
    
    /**
     * 获取兑换码日志
     */
    @POST("api/app/an/a/api/redeem_log.php")
    suspend fun getRedeemCodeLog(@Body request: RedeemCodeLogRequest): MarketplaceResponse<JsonObject>
    
    /**
     * 获取积分流水日志
     */
    @POST("api/app/an/a/api/points_log.php")
    suspend fun getPointsLog(@Body request: MarketplacePointsLogRequest): MarketplaceResponse<JsonObject>
}
