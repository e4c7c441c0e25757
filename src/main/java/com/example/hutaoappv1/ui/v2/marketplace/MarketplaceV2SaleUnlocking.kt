/*
 * Decides whether a type 1 or type 3 marketplace item is still waiting for its sale to open and
 * works out when it opens. The UI can then treat the item as unlocked once the clock passes that
 * moment, without reloading. Most checks exist twice, once for summary items and once for detail
 * items, with the same logic. A caller computes the deadline once from the load time and compares
 * it with the current time. The result then drives the label, enablement and stock-text helpers.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceGoodsDetail
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object MarketplaceV2SaleUnlocking {
    /**
     * Needs a positive countdown or a parseable start_time, plus can_buy false and status
     * not_started or presale; a zero countdown with a blank start_time gives false.
     */
    fun isWaitingForSaleStart(item: MarketplaceGoodsSummary): Boolean {
        if (item.goods_type != 1 && item.goods_type != 3) return false
        val timeRule = item.time_rule
        if ((timeRule.countdown ?: 0) <= 0 && absoluteSaleStartMillis(item) == null) return false
        return timeRule.can_buy.not() && timeRule.status in setOf("not_started", "presale")
    }

    fun isWaitingForSaleStart(item: MarketplaceGoodsDetail): Boolean {
        if (item.goods_type != 1 && item.goods_type != 3) return false
        val timeRule = item.time_rule
        if ((timeRule.countdown ?: 0) <= 0 && absoluteSaleStartMillis(item) == null) return false
        return timeRule.can_buy.not() && timeRule.status in setOf("not_started", "presale")
    }

    /**
     * Prefers the absolute start time, else adds the countdown seconds to the load time: loaded at
     * 1_000_000 ms with countdown 30 gives 1_030_000 ms.
     */
    fun saleStartDeadlineMillis(item: MarketplaceGoodsSummary, loadedAtMillis: Long): Long? {
        if (!isWaitingForSaleStart(item)) return null
        return absoluteSaleStartMillis(item)
            ?: (loadedAtMillis + ((item.time_rule.countdown ?: 0).coerceAtLeast(0) * 1000L))
    }

    fun saleStartDeadlineMillis(item: MarketplaceGoodsDetail, loadedAtMillis: Long): Long? {
        if (!isWaitingForSaleStart(item)) return null
        return absoluteSaleStartMillis(item)
            ?: (loadedAtMillis + ((item.time_rule.countdown ?: 0).coerceAtLeast(0) * 1000L))
    }

    fun absoluteSaleStartMillis(item: MarketplaceGoodsSummary): Long? {
        return parseSaleStartMillis(item.time_rule.start_time.orEmpty())
    }

    fun absoluteSaleStartMillis(item: MarketplaceGoodsDetail): Long? {
        return parseSaleStartMillis(item.time_rule.start_time.orEmpty())
    }

    /**
     * Tries the local pattern in the Asia/Shanghai zone first, then an ISO-8601 instant; blank
     * text or two failed parses give null.
     */
    private fun parseSaleStartMillis(raw: String): Long? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val zone = ZoneId.of("Asia/Shanghai")
        return runCatching {
            LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
        }.getOrNull() ?: runCatching {
            Instant.parse(text).toEpochMilli()
        }.getOrNull()
    }

    /**
     * A null deadline never unlocks, so items not waiting for a sale stay on their server-provided
     * state.
     */
    fun isLocallyUnlocked(
        item: MarketplaceGoodsSummary,
        deadlineMillis: Long?,
        nowMillis: Long
    ): Boolean {
        return item.goods_type in setOf(1, 3) &&
            deadlineMillis != null &&
            nowMillis >= deadlineMillis
    }

    /**
     * Once unlocked locally, type 3 gets one fixed label and other types another; otherwise the
     * item's own title is used.
     */
    fun actionTitle(item: MarketplaceGoodsSummary, locallyUnlocked: Boolean): String {
        return if (locallyUnlocked) {
            if (item.goods_type == 3) "观看广告领取" else "立即兑换"
        } else {
            item.actionTitle()
        }
    }

    fun actionTitle(item: MarketplaceGoodsDetail, locallyUnlocked: Boolean): String {
        return if (locallyUnlocked) {
            if (item.goods_type == 3) "观看广告领取" else "立即兑换"
        } else {
            item.actionTitle()
        }
    }

    /**
     * A local unlock turns the action on for types 1 and 3, overriding the item's own
     * isActionEnabled.
     */
    fun isActionEnabled(item: MarketplaceGoodsSummary, locallyUnlocked: Boolean): Boolean {
        return if (locallyUnlocked) item.goods_type == 1 || item.goods_type == 3 else item.isActionEnabled
    }

    fun isActionEnabled(item: MarketplaceGoodsDetail, locallyUnlocked: Boolean): Boolean {
        return if (locallyUnlocked) item.goods_type == 1 || item.goods_type == 3 else item.isActionEnabled
    }

    /**
     * A sold-out item that is locally unlocked gets its own label rather than the sold-out one;
     * blank stock_text falls back to a default label.
     */
    fun stockText(item: MarketplaceGoodsSummary, locallyUnlocked: Boolean): String {
        return when {
            locallyUnlocked && item.isSoldOut -> "可尝试兑换"
            item.isSoldOut -> "已售罄"
            else -> item.stock_text.ifBlank { "可兑换" }
        }
    }

    fun stockText(item: MarketplaceGoodsDetail, locallyUnlocked: Boolean): String {
        return when {
            locallyUnlocked && item.isSoldOut -> "可尝试兑换"
            item.isSoldOut -> "已售罄"
            else -> item.stock_text.ifBlank { "可兑换" }
        }
    }

    /**
     * Clamps past deadlines to 0 and rounds down to whole seconds: 2_500 ms left gives 2.
     */
    fun remainingSeconds(deadlineMillis: Long?, nowMillis: Long = System.currentTimeMillis()): Int {
        if (deadlineMillis == null) return 0
        return ((deadlineMillis - nowMillis).coerceAtLeast(0L) / 1000L).toInt()
    }
}
