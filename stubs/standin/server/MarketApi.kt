/*
 * Stand-in server: the points endpoints (jishi/ goods and orders, points log, redeem codes) and the
 * ad network's reward callback. Goods and categories come from seed-market.json beside this file; stock,
 * sale counts, orders, points ledgers, ad tasks and redeem records are kept in memory. Redeem codes are
 * keys: the server holds none of its own, only a test's own call (addRedeemCode) adds one.
 */
package standin.server

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class MarketState {
    class Category(val id: Int, val category_name: String, val sort: Int)

    class Delivery(val type: String, val value: Any?)

    class Goods(
        val goods_id: Long,
        val category_id: Int,
        val goods_name: String,
        val goods_subtitle: String,
        val goods_desc: String,
        val goods_type: Int,
        val price: Int,
        var stock: Int,
        val sale_starts_in_seconds: Long = 0,
        val delivery: Delivery? = null
    ) {
        var saleCount = 0
        var saleStartMillis = 0L
    }

    class Order(val orderId: String, val uid: String, val goods: Goods, val totalPrice: Int, val createdAt: Long, val delivery: Map<String, Any?>)

    class AdTask(val guanggaoId: String, val uid: String, val goods: Goods) {
        var transId: String? = null
        var callbackAt: Long = 0
    }

    class LedgerEntry(val title: String, val delta: Int, val createdAt: Long)

    class RedeemCode(val code: String, val batchName: String, val points: Int) {
        var usedBy: String? = null
    }

    class RedeemRecord(val id: Long, val code: String, val batchName: String, val success: Boolean, val reason: String, val points: Int, val createdAt: Long)

    /** A watch-video reward task: one ad watched for the daily reward steps. */
    class VideoTask(val guanggaoId: String, val uid: String) {
        var transId: String? = null
        var reportedTransId: String? = null
        var callbackAt: Long = 0
        var award: VideoStep? = null
    }

    class VideoStep(val step: Int, val requiredCount: Int, val awardCode: String, val awardName: String, val points: Int)

    class VideoRecord(val awardCode: String, val at: Long)

    /** The daily watch-video reward steps: the nth watch of a day that equals a step's count pays it. */
    val videoSteps = listOf(VideoStep(1, 1, "p5", "5 星星", 5), VideoStep(2, 3, "p20", "20 星星", 20))
    val videoTasks = ConcurrentHashMap<String, VideoTask>()
    val videoRecords = ConcurrentHashMap<String, CopyOnWriteArrayList<VideoRecord>>()

    private class Seed(val categories: List<Category>, val goods: List<Goods>)

    val categories: List<Category>
    val goods: List<Goods>
    val orders = CopyOnWriteArrayList<Order>()
    val adTasks = ConcurrentHashMap<String, AdTask>()
    val ledgers = ConcurrentHashMap<String, CopyOnWriteArrayList<LedgerEntry>>()
    val redeemCodes = ConcurrentHashMap<String, RedeemCode>()
    val redeemRecords = ConcurrentHashMap<String, CopyOnWriteArrayList<RedeemRecord>>()
    val ids = AtomicLong(1000)

    init {
        val text = MarketState::class.java.getResourceAsStream("seed-market.json")?.bufferedReader()?.readText()
            ?: java.io.File("stubs/standin/server/seed-market.json").readText()
        val seed = Gson().fromJson(text, Seed::class.java)
        categories = seed.categories
        goods = seed.goods
        val now = System.currentTimeMillis()
        goods.forEach { it.saleStartMillis = now + it.sale_starts_in_seconds * 1000 }
    }

    /** Changes a user's points and writes the ledger line. */
    fun addPoints(user: User, delta: Int, title: String) {
        user.points += delta
        ledgers.getOrPut(user.uid) { CopyOnWriteArrayList() }.add(LedgerEntry(title, delta, System.currentTimeMillis()))
    }
}

private val timeFormat = ThreadLocal.withInitial {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
}

private fun formatTime(millis: Long): String = timeFormat.get().format(Date(millis))

/** Adds a redeem code worth [points] stars (a test's own call: the server holds no codes of its own). */
fun StandInServer.addRedeemCode(code: String, points: Int, batchName: String = "测试批次") {
    market.redeemCodes[code] = MarketState.RedeemCode(code, batchName, points)
}

internal fun StandInServer.installMarketApi() {
    val m = market
    handle("jishi/get_marketplace_categories.php") { _, _ ->
        StandInServer.ok(mapOf("categories" to m.categories.sortedBy { it.sort }.map {
            mapOf("id" to it.id, "category_name" to it.category_name, "parent_id" to 0, "category_icon" to "",
                "category_desc" to "", "sort" to it.sort, "children" to emptyList<Any>())
        }))
    }
    handle("jishi/get_marketplace_goods.php") { p, _ ->
        val categoryId = p.int("category_id") ?: 0
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val limit = (p.int("limit") ?: 10).coerceIn(1, 50)
        val all = m.goods.filter { categoryId == 0 || it.category_id == categoryId }
        StandInServer.ok(mapOf("total" to all.size, "page" to page, "limit" to limit,
            "list" to all.drop((page - 1) * limit).take(limit).map { goodsSummary(it) }))
    }
    handle("jishi/get_marketplace_goods_detail.php") { p, _ ->
        val goods = m.goods.firstOrNull { it.goods_id == p.long("goods_id") }
            ?: return@handle StandInServer.fail(2, "商品不存在")
        val buyers = m.orders.filter { it.goods == goods }.takeLast(5).reversed().map { order ->
            mapOf("avatar" to "", "nickname" to (users.byUid(order.uid)?.nickname ?: ""), "buy_time" to formatTime(order.createdAt))
        }
        StandInServer.ok(mapOf("goods" to goodsSummary(goods) + mapOf(
            "goods_desc" to goods.goods_desc, "total_stock" to goods.stock + goods.saleCount,
            "delivery_type" to if (goods.delivery == null) 0 else 1, "delivery_type_text" to if (goods.delivery == null) "" else "自动发货",
            "delivery_config_summary" to goods.goods_subtitle, "limit_text" to "", "images" to emptyList<Any>(),
            "categories" to emptyList<Any>(), "time_rules_detail" to emptyList<Any>()
        ), "recent_buyers" to buyers))
    }
    handle("jishi/exchange_goods.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val goods = m.goods.firstOrNull { it.goods_id == p.long("goods_id") }
            ?: return@handle StandInServer.fail(2, "商品不存在")
        val refusal = when {
            goods.goods_type != 1 -> "该商品不支持星星兑换"
            System.currentTimeMillis() < goods.saleStartMillis -> "商品尚未开售"
            goods.stock <= 0 -> "商品已售罄"
            user.points < goods.price -> "星星不足，当前 ${user.points} 星星"
            else -> null
        }
        if (refusal != null) return@handle StandInServer.fail(2, refusal)
        synchronized(m) {
            goods.stock--
            goods.saleCount++
            m.addPoints(user, -goods.price, "兑换 ${goods.goods_name}")
        }
        val order = deliver(user, goods, goods.price)
        StandInServer.ok(mapOf("order_id" to order.orderId, "goods_name" to goods.goods_name, "total_price" to goods.price,
            "remaining_points" to user.points, "delivery_type" to 1, "delivery_content" to order.delivery, "order_status" to 3))
    }
    handle("jishi/exchange_ad_goods.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val goods = m.goods.firstOrNull { it.goods_id == p.long("goods_id") }
            ?: return@handle StandInServer.fail(2, "商品不存在")
        if (goods.goods_type != 3) return@handle StandInServer.fail(2, "该商品不支持看广告领取")
        if (goods.stock <= 0) return@handle StandInServer.fail(2, "商品已售罄")
        val task = MarketState.AdTask("ad${m.ids.incrementAndGet()}", user.uid, goods)
        m.adTasks[task.guanggaoId] = task
        StandInServer.ok(mapOf("guanggaoid" to task.guanggaoId, "goods_name" to goods.goods_name, "watch_times" to 1,
            "reward_config" to mapOf("points" to goods.delivery?.value)))
    }
    handle("jishi/get_ad_goods_status.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val task = m.adTasks[p.str("guanggaoid")]?.takeIf { it.uid == user.uid }
            ?: return@handle StandInServer.fail(2, "广告任务不存在")
        val rewarded = task.transId != null
        StandInServer.ok(mapOf("guanggaoid" to task.guanggaoId, "status" to if (rewarded) 2 else 0,
            "watch_status" to if (rewarded) 1 else 0, "reward_status" to if (rewarded) 1 else 0,
            "callbacktime" to if (rewarded) formatTime(task.callbackAt) else "", "completetime" to if (rewarded) formatTime(task.callbackAt) else "",
            "goods_info" to mapOf("goods_name" to task.goods.goods_name),
            "reward_data" to if (rewarded) rewardData(task.goods) else emptyMap<String, Any?>()))
    }
    // The ad network's server-to-server reward callback: userId is the guanggaoid the app passed.
    handlePlain("/adnet/reward") { q ->
        m.videoTasks[q["userId"]]?.let { return@handlePlain videoRewardCallback(it, q["transId"]) }
        val task = m.adTasks[q["userId"]] ?: return@handlePlain "unknown task"
        val user = users.byUid(task.uid) ?: return@handlePlain "unknown user"
        synchronized(m) {
            if (task.transId != null || task.goods.stock <= 0) return@handlePlain "ignored"
            task.transId = q["transId"]
            task.callbackAt = System.currentTimeMillis()
            task.goods.stock--
            task.goods.saleCount++
        }
        deliver(user, task.goods, 0)
        "ok"
    }
    handle("video_reward_rules.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val records = m.videoRecords[user.uid].orEmpty()
        StandInServer.ok(mapOf(
            "rule_name" to "每日看视频领奖励",
            "steps" to m.videoSteps.map { mapOf("step" to it.step, "required_count" to it.requiredCount, "award_code" to it.awardCode,
                "award_name" to it.awardName, "description" to "今日看满 ${it.requiredCount} 次") },
            "total_required_count" to m.videoSteps.maxOf { it.requiredCount },
            "today_watch_count" to todayWatchCount(user.uid),
            "recent_records" to records.takeLast(10).reversed().map { mapOf("award_code" to it.awardCode, "callback_time" to formatTime(it.at)) },
            "award_info" to m.videoSteps.associate { it.awardCode to mapOf("award_name" to it.awardName, "award_type" to 1, "award_has_time" to 0, "award_has_points" to it.points) }
        ))
    }
    handle("video_reward_create.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val task = MarketState.VideoTask("vr${m.ids.incrementAndGet()}", user.uid)
        m.videoTasks[task.guanggaoId] = task
        StandInServer.ok(mapOf("guanggaoid" to task.guanggaoId))
    }
    handle("video_reward_report.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val task = m.videoTasks[p.str("guanggaoid")]?.takeIf { it.uid == user.uid } ?: return@handle StandInServer.fail(2, "广告任务不存在")
        task.reportedTransId = p.str("trans_id")
        StandInServer.ok()
    }
    handle("video_reward_status.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val task = m.videoTasks[p.str("guanggaoid")]?.takeIf { it.uid == user.uid } ?: return@handle StandInServer.fail(2, "广告任务不存在")
        val rewarded = task.transId != null
        StandInServer.ok(mapOf("status" to if (rewarded) 2 else 0, "award_code" to task.award?.awardCode.orEmpty(),
            "award_name" to task.award?.awardName.orEmpty(), "callback_time" to if (rewarded) formatTime(task.callbackAt) else ""))
    }
    handle("jishi/get_my_orders.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val size = (p.int("pagesize") ?: 20).coerceIn(1, 50)
        val status = p.int("order_status")
        val mine = m.orders.filter { it.uid == user.uid && (status == null || status == 3) }.reversed()
        StandInServer.ok(mapOf("list" to mine.drop((page - 1) * size).take(size).map { orderSummary(it) },
            "pagination" to mapOf("page" to page, "pagesize" to size, "total" to mine.size, "total_pages" to (mine.size + size - 1) / size)))
    }
    handle("jishi/get_order_detail.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val order = m.orders.firstOrNull { it.orderId == p.str("order_id") && it.uid == user.uid }
            ?: return@handle StandInServer.fail(2, "订单不存在")
        StandInServer.ok(orderSummary(order) + mapOf("uid" to user.uid, "delivery_content" to order.delivery,
            "user_remark" to "", "admin_remark" to "", "ip" to "127.0.0.1", "ip_location" to "", "delivery_type_text" to "自动发货",
            "delivery_logs" to listOf(mapOf("title" to "自动发货", "content" to deliveryText(order.goods),
                "createtime" to formatTime(order.createdAt), "createtime_text" to formatTime(order.createdAt)))))
    }
    handle("points_log.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val size = (p.int("page_size") ?: 20).coerceIn(1, 50)
        val changeType = p.int("change_type") ?: 0
        val entries = m.ledgers[user.uid].orEmpty().filter {
            changeType == 0 || (changeType == 1 && it.delta > 0) || (changeType == 2 && it.delta < 0)
        }.reversed()
        StandInServer.ok(mapOf("total" to entries.size, "page" to page, "page_size" to size, "change_type" to changeType,
            "total_pages" to (entries.size + size - 1) / size,
            "list" to entries.drop((page - 1) * size).take(size).map {
                mapOf("title" to it.title, "points_delta" to it.delta, "change_type" to if (it.delta > 0) 1 else 2, "createtime" to formatTime(it.createdAt))
            }))
    }
    handle("redeem_code.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val text = p.str("redeem_code").orEmpty().trim()
        val code = m.redeemCodes[text]
        val records = m.redeemRecords.getOrPut(user.uid) { CopyOnWriteArrayList() }
        val reason = when {
            code == null -> "兑换码无效"
            code.usedBy != null -> "兑换码已被使用"
            else -> null
        }
        if (reason != null || code == null) {
            records.add(MarketState.RedeemRecord(m.ids.incrementAndGet(), text, code?.batchName ?: "", false, reason ?: "", 0, System.currentTimeMillis()))
            return@handle StandInServer.fail(2, reason ?: "兑换码无效")
        }
        code.usedBy = user.uid
        m.addPoints(user, code.points, "兑换码 ${code.code}")
        records.add(MarketState.RedeemRecord(m.ids.incrementAndGet(), text, code.batchName, true, "", code.points, System.currentTimeMillis()))
        StandInServer.ok(mapOf("redeem_code" to text, "reward_type" to "points", "reward_type_text" to "星星", "reward_value" to code.points,
            "reward_result" to mapOf("points" to code.points, "remaining_points" to user.points)))
    }
    handle("redeem_log.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val size = (p.int("page_size") ?: 20).coerceIn(1, 50)
        val useStatus = p.int("use_status") ?: -1
        val records = m.redeemRecords[user.uid].orEmpty().filter { useStatus == -1 || (useStatus == 1) == it.success }.reversed()
        StandInServer.ok(mapOf("total" to records.size, "page" to page, "page_size" to size, "use_status" to useStatus,
            "total_pages" to (records.size + size - 1) / size,
            "list" to records.drop((page - 1) * size).take(size).map {
                mapOf("id" to it.id, "redeem_code" to it.code, "batch_name" to it.batchName, "reward_type" to "points",
                    "reward_type_text" to "星星", "reward_value" to it.points, "reward_value_text" to if (it.success) "${it.points} 星星" else "",
                    "use_status" to if (it.success) 1 else 0, "use_status_text" to if (it.success) "兑换成功" else "兑换失败",
                    "reason" to it.reason, "platform" to "android", "app_version" to "", "createtime" to formatTime(it.createdAt))
            }))
    }
}

private fun StandInServer.todayWatchCount(uid: String): Int {
    val today = formatTime(System.currentTimeMillis()).take(10)
    return market.videoTasks.values.count { it.uid == uid && it.transId != null && formatTime(it.callbackAt).take(10) == today }
}

/** A watched video: counts for today and pays the step whose count it reaches. */
private fun StandInServer.videoRewardCallback(task: MarketState.VideoTask, transId: String?): String {
    val user = users.byUid(task.uid) ?: return "unknown user"
    synchronized(market) {
        if (task.transId != null) return "ignored"
        task.transId = transId
        task.callbackAt = System.currentTimeMillis()
        val step = market.videoSteps.firstOrNull { it.requiredCount == todayWatchCount(user.uid) } ?: return "ok"
        task.award = step
        market.addPoints(user, step.points, "看视频奖励 ${step.awardName}")
        market.videoRecords.getOrPut(user.uid) { CopyOnWriteArrayList() }.add(MarketState.VideoRecord(step.awardCode, task.callbackAt))
    }
    return "ok"
}

/** Creates the order of a paid or rewarded goods and hands over what it delivers. */
private fun StandInServer.deliver(user: User, goods: MarketState.Goods, price: Int): MarketState.Order {
    val delivery = goods.delivery
    if (delivery?.type == "points") {
        market.addPoints(user, (delivery.value as Number).toInt(), "${goods.goods_name} 到账")
    }
    val content = mapOf("type" to delivery?.type, "value" to delivery?.value)
    return MarketState.Order("MO${market.ids.incrementAndGet()}", user.uid, goods, price, System.currentTimeMillis(), content)
        .also { market.orders.add(it) }
}

private fun rewardData(goods: MarketState.Goods): Map<String, Any?> =
    if (goods.delivery?.type == "points") mapOf("points" to goods.delivery.value) else mapOf("type" to goods.delivery?.type, "value" to goods.delivery?.value)

private fun deliveryText(goods: MarketState.Goods): String = when (goods.delivery?.type) {
    "points" -> "已发放 ${goods.delivery.value} 星星"
    null -> "无需发货"
    else -> "已发放 ${goods.goods_name}"
}

private fun goodsSummary(g: MarketState.Goods): Map<String, Any?> {
    val now = System.currentTimeMillis()
    val notStarted = now < g.saleStartMillis
    val soldOut = g.stock <= 0
    return mapOf(
        "goods_id" to g.goods_id, "goods_name" to g.goods_name, "goods_subtitle" to g.goods_subtitle, "goods_cover" to "",
        "goods_type" to g.goods_type, "goods_type_text" to when (g.goods_type) { 1 -> "星星兑换"; 3 -> "看广告领"; else -> "" },
        "price_type" to 1, "price" to g.price, "price_display" to if (g.goods_type == 3) "免费" else "${g.price} 星星",
        "stock_type" to 1, "remain_stock" to g.stock, "stock_status" to if (soldOut) "soldout" else "normal",
        "stock_text" to if (soldOut) "已售罄" else "剩余 ${g.stock}", "sale_count" to g.saleCount, "view_count" to 0,
        "is_hot" to 0, "is_new" to 0, "is_recommend" to 0, "limit_type" to 0, "limit_num" to 0,
        "time_rule" to mapOf(
            "has_rule" to (g.sale_starts_in_seconds > 0), "can_buy" to !notStarted, "status" to if (notStarted) "not_started" else "normal",
            "status_text" to if (notStarted) "即将开售" else "", "start_time" to formatTime(g.saleStartMillis),
            "countdown" to if (notStarted) ((g.saleStartMillis - now) / 1000).toInt() else 0,
            "message" to if (notStarted) "商品尚未开售" else ""
        )
    )
}

private fun orderSummary(o: MarketState.Order): Map<String, Any?> = mapOf(
    "order_id" to o.orderId, "goods_id" to o.goods.goods_id, "goods_name" to o.goods.goods_name, "goods_cover" to "",
    "order_type" to o.goods.goods_type, "pay_type" to 1, "price" to o.totalPrice, "quantity" to 1, "total_price" to o.totalPrice,
    "order_status" to 3, "delivery_type" to 1, "delivery_status" to 1, "delivery_time" to formatTime(o.createdAt),
    "createtime" to formatTime(o.createdAt), "price_text" to "${o.totalPrice} 星星", "total_price_text" to "${o.totalPrice} 星星",
    "order_status_text" to "已完成", "delivery_status_text" to "已发货", "createtime_text" to formatTime(o.createdAt)
)
