/*
 * Runs each points-marketplace call as a suspend function that moves to Dispatchers.IO, sends a
 * request object through one lazily built API service, and wraps the reply in a
 * MarketplaceRepoResult. Requests carry the AppConfig merchant and site ids, except the
 * redeem-code log request. Authenticated calls read UserSession.token at the moment they run, so a
 * later login or logout affects the next call. The reply's JsonObject payload goes through
 * parseData and the shared Gson to reach its target type, while the server code and message pass
 * through unchanged. An Exception raised while sending or parsing becomes code -1 in the result
 * instead of reaching the caller. Only refreshUserInfo writes back into UserSession, and it does
 * so on the main dispatcher.
 */
package com.example.hutaoappv1.marketplace

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.data.network.RetrofitClient
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 积分商城 Repository
 * 封装所有积分商城相关的 API 调用
 */
object MarketplaceRepository {

    /**
     * The service is built on first access, not when the object loads. Kotlin's default lazy is
     * synchronized, so concurrent first calls from IO threads still create a single service.
     */
    private val api: MarketplaceApiService by lazy {
        RetrofitClient.createSecureService(
            MarketplaceApiService::class.java,
            SecurityManager.getInstance()
        )
    }

    /**
     * One Gson instance with no custom adapters serves parseData and refreshUserInfo, so field
     * mapping follows Gson defaults.
     */
    private val gson = Gson()

    /** 构建基础请求参数 */
    private fun baseRequest() = MarketplaceBaseRequest(
        merchant_id = AppConfig.MERCHANT_ID,
        site_id = AppConfig.SITE_ID
    )

    /** 构建需要认证的基础请求参数 */
    private fun authRequest() = MarketplaceAuthRequest(
        token = UserSession.token,
        merchant_id = AppConfig.MERCHANT_ID,
        site_id = AppConfig.SITE_ID
    )

    // ==================== 分类与商品 ====================

    /** 获取分类列表 */
    suspend fun getCategories(): MarketplaceRepoResult<MarketplaceCategoriesData?> =
        withContext(Dispatchers.IO) {
            // Sending and parsing both sit inside the try, so a network failure and a payload that
            // does not fit the TypeToken both end in the catch below.
            try {
                // baseRequest carries only the merchant and site ids. getCategories is its only
                // caller, because the category list needs no token.
                val response = api.getCategories(baseRequest())
                // parseData's own T is erased at runtime, so the target type is passed in
                // explicitly. A null data field gives null rather than an error.
                val data = parseData<MarketplaceCategoriesData>(
                    response.data,
                    object : TypeToken<MarketplaceCategoriesData>() {}.type
                )
                // The code and message are copied as the server sent them, so a nonzero code can
                // still arrive with parsed data. Callers must check the code, not only whether
                // data is null.
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                // -1 marks a client-side failure, as opposed to a code from the server. The
                // fallback text is used only when the exception message is null.
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    /** 获取商品列表 */
    suspend fun getGoods(
        categoryId: Int,
        page: Int,
        limit: Int = 10
    ): MarketplaceRepoResult<MarketplaceGoodsListData?> =
        withContext(Dispatchers.IO) {
            // page and limit are forwarded as given, with no range check here.
            try {
                // limit defaults to 10, while the order and log lists default to 20.
                val response = api.getGoods(
                    MarketplaceGoodsListRequest(
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        category_id = categoryId,
                        page = page,
                        limit = limit
                    )
                )
                val data = parseData<MarketplaceGoodsListData>(
                    response.data,
                    object : TypeToken<MarketplaceGoodsListData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    /** 获取商品详情 */
    suspend fun getGoodsDetail(goodsId: Long): MarketplaceRepoResult<MarketplaceGoodsDetailData?> =
        withContext(Dispatchers.IO) {
            // goodsId is a Long, sent as goods_id together with the merchant and site ids and no
            // token.
            try {
                val response = api.getGoodsDetail(
                    MarketplaceGoodsDetailRequest(
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        goods_id = goodsId
                    )
                )
                val data = parseData<MarketplaceGoodsDetailData>(
                    response.data,
                    object : TypeToken<MarketplaceGoodsDetailData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    // ==================== 兑换 ====================

    /** 积分兑换 */
    suspend fun exchangeGoods(
        goodsId: Long,
        remark: String
    ): MarketplaceRepoResult<MarketplaceExchangeGoodsData?> =
        withContext(Dispatchers.IO) {
            // The token is read from UserSession while the request is built, so the exchange uses
            // whatever value the session holds at that moment.
            try {
                // remark is sent as user_remark without trimming or a length check here.
                val response = api.exchangeGoods(
                    MarketplaceExchangeGoodsRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        goods_id = goodsId,
                        user_remark = remark
                    )
                )
                val data = parseData<MarketplaceExchangeGoodsData>(
                    response.data,
                    object : TypeToken<MarketplaceExchangeGoodsData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                // This fallback text differs from the one used by the loading calls, so a failed
                // exchange can show its own message when the exception carries none.
                MarketplaceRepoResult(-1, e.message ?: "兑换失败", null)
            }
        }

    /** 广告兑换 */
    suspend fun exchangeAdGoods(
        goodsId: Long
    ): MarketplaceRepoResult<MarketplaceExchangeAdData?> =
        withContext(Dispatchers.IO) {
            // Unlike exchangeGoods, this request has no remark, only the token, the ids and
            // goods_id.
            try {
                val response = api.exchangeAdGoods(
                    MarketplaceExchangeAdGoodsRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        goods_id = goodsId
                    )
                )
                val data = parseData<MarketplaceExchangeAdData>(
                    response.data,
                    object : TypeToken<MarketplaceExchangeAdData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "请求失败", null)
            }
        }

    /** 查询广告状态 */
    suspend fun getAdStatus(guanggaoid: String): MarketplaceRepoResult<MarketplaceAdStatusData?> =
        withContext(Dispatchers.IO) {
            // The guanggaoid string is forwarded untouched under a field of the same name.
            try {
                val response = api.getAdStatus(
                    MarketplaceAdStatusRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        guanggaoid = guanggaoid
                    )
                )
                val data = parseData<MarketplaceAdStatusData>(
                    response.data,
                    object : TypeToken<MarketplaceAdStatusData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                // As in the other calls, only a thrown Exception reaches this branch. Server-side
                // rejections come back through the code above.
                MarketplaceRepoResult(-1, e.message ?: "请求失败", null)
            }
        }

    // ==================== 订单 ====================

    /** 获取订单列表 */
    suspend fun getOrders(
        orderStatus: Int?,
        page: Int,
        pageSize: Int = 20
    ): MarketplaceRepoResult<MarketplaceOrdersData?> =
        withContext(Dispatchers.IO) {
            // A null orderStatus leaves order_status null, which is distinct from any numeric
            // status filter.
            try {
                val response = api.getOrders(
                    MarketplaceOrdersRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        page = page,
                        pagesize = pageSize,
                        order_status = orderStatus
                    )
                )
                val data = parseData<MarketplaceOrdersData>(
                    response.data,
                    object : TypeToken<MarketplaceOrdersData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    /** 获取订单详情 */
    suspend fun getOrderDetail(orderId: String): MarketplaceRepoResult<MarketplaceOrderDetail?> =
        withContext(Dispatchers.IO) {
            // Order ids travel as Strings here, while goods ids are Longs.
            try {
                val response = api.getOrderDetail(
                    MarketplaceOrderDetailRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        order_id = orderId
                    )
                )
                val data = parseData<MarketplaceOrderDetail>(
                    response.data,
                    object : TypeToken<MarketplaceOrderDetail>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    // ==================== 积分日志 ====================

    /** 获取积分日志 */
    suspend fun getPointsLog(
        page: Int,
        pageSize: Int = 20,
        changeType: Int = 0
    ): MarketplaceRepoResult<MarketplacePointsLogData?> =
        withContext(Dispatchers.IO) {
            // This request uses the field page_size, while getOrders uses pagesize. Each request
            // class sets its own name.
            try {
                // changeType defaults to 0.
                val response = api.getPointsLog(
                    MarketplacePointsLogRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        page = page,
                        page_size = pageSize,
                        change_type = changeType
                    )
                )
                val data = parseData<MarketplacePointsLogData>(
                    response.data,
                    object : TypeToken<MarketplacePointsLogData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    // ==================== 兑换码 ====================

    /** 兑换码兑换 */
    suspend fun redeemCode(code: String): MarketplaceRepoResult<RedeemCodeData?> =
        withContext(Dispatchers.IO) {
            // The code is sent exactly as the caller passed it, with no trimming or case change
            // here.
            try {
                val response = api.redeemCode(
                    RedeemCodeRequest(
                        token = UserSession.token,
                        merchant_id = AppConfig.MERCHANT_ID,
                        site_id = AppConfig.SITE_ID,
                        redeem_code = code
                    )
                )
                val data = parseData<RedeemCodeData>(
                    response.data,
                    object : TypeToken<RedeemCodeData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "兑换失败", null)
            }
        }

    /** 获取兑换码列表 */
    suspend fun getRedeemCodeLog(
        page: Int,
        pageSize: Int = 20,
        useStatus: Int = -1
    ): MarketplaceRepoResult<RedeemCodeLogData?> =
        withContext(Dispatchers.IO) {
            try {
                // This request is built without merchantId and siteId, unlike the others.
                // useStatus defaults to -1.
                val response = api.getRedeemCodeLog(
                    RedeemCodeLogRequest(
                        token = UserSession.token,
                        page = page,
                        page_size = pageSize,
                        use_status = useStatus
                    )
                )
                val data = parseData<RedeemCodeLogData>(
                    response.data,
                    object : TypeToken<RedeemCodeLogData>() {}.type
                )
                MarketplaceRepoResult(response.code, response.message, data)
            } catch (e: Exception) {
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    // ==================== 用户信息 ====================

    /** 刷新用户信息 */
    suspend fun refreshUserInfo(): MarketplaceRepoResult<Int?> =
        withContext(Dispatchers.IO) {
            try {
                // authRequest bundles the token with the merchant and site ids. refreshUserInfo is
                // its only caller.
                val response = api.getUserInfo(authRequest())
                // Both conditions must hold before the session is touched. A reply with code 0 but
                // null data takes the else branch and returns (0, message, null), so a null points
                // value does not by itself mean a nonzero code.
                if (response.code == 0 && response.data != null) {
                    // The payload is parsed into a generic map rather than a data class, so
                    // UserSession.updateUserInfo decides which keys it uses. With Gson defaults,
                    // JSON numbers in such a map arrive as Double.
                    val userData: Map<String, Any> = gson.fromJson(response.data, mapType)
                    // The session update runs on the main dispatcher, and this call suspends until
                    // it finishes. That is why the points read below already see the new values.
                    withContext(Dispatchers.Main) {
                        UserSession.updateUserInfo(userData)
                    }
                    // The code is written as 0 directly, which matches the check above. The data
                    // is the points value read back from the session after the update, not taken
                    // from the reply.
                    MarketplaceRepoResult(0, response.message, UserSession.userInfo.points)
                } else {
                    // A nonzero code, or code 0 without data, leaves UserSession unchanged and
                    // passes the server's code and message through.
                    MarketplaceRepoResult(response.code, response.message, null)
                }
            } catch (e: Exception) {
                // An exception thrown during the main-thread update also lands here and returns
                // -1, even if the request itself succeeded.
                MarketplaceRepoResult(-1, e.message ?: "加载失败", null)
            }
        }

    // ==================== 工具方法 ====================

    /** 将 JsonObject 解析为指定类型 */
    private fun <T> parseData(data: JsonObject?, type: Type): T? {
        // A missing payload returns null before Gson is called.
        if (data == null) return null
        // The cast to T is unchecked, so the Type passed in must match the T the caller names. A
        // payload whose shape does not fit makes Gson throw, and the caller's catch turns that
        // into code -1.
        return gson.fromJson(data, type)
    }

    /** 获取 Map 类型的 Type（用于 Gson 解析） */
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type
}
