/*
 * Derives the marketplace screen's palette and display rules for goods. The palette follows the
 * app theme store, falling back to the device setting in system mode, and is cached per dark/light
 * state. Extension helpers on summary and detail goods turn stock, price, type and time-rule
 * fields into labels and an enabled flag, so both goods types show the same text. A countdown
 * formatter turns a seconds count into a clock string.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.example.hutaoappv1.marketplace.MarketplaceGoodsDetail
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary
import com.example.hutaoappv1.ui.theme.AppThemeMode
import com.example.hutaoappv1.ui.theme.AppThemeModeStore

@Composable
fun rememberMarketplaceV2Colors(): MarketplaceV2Colors {
    val isDarkMode = isMarketplaceV2DarkMode()
    // Keyed on the resolved dark flag, so the palette object is rebuilt only when the mode flips,
    // not on every recomposition.
    return remember(isDarkMode) {
        if (isDarkMode) darkMarketplaceV2Colors() else lightMarketplaceV2Colors()
    }
}

@Composable
fun isMarketplaceV2DarkMode(): Boolean {
    // collectAsState subscribes to the store, so a change of theme mode recomposes callers and
    // through them refreshes the remembered palette.
    val themeMode by AppThemeModeStore.mode.collectAsState()
    val systemDarkMode = isSystemInDarkTheme()
    return when (themeMode) {
        AppThemeMode.SYSTEM -> systemDarkMode
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
}

/**
 * Arguments are positional: the first is the dark flag and the rest must follow the
 * MarketplaceV2Colors constructor order, with the dark list kept in the same order.
 */
private fun lightMarketplaceV2Colors() = MarketplaceV2Colors(
    false,
    Color(0xFFFFF0CC),
    Color(0xFFFFFAED),
    Color(0xFFF0F7FF),
    Color(0xFF141A30),
    Color(0xFF6E6E85),
    Color(0xFF9491A3),
    Color(0xFFFFB033),
    Color(0xFFFFD15C),
    Color(0xFFFF8C6B),
    Color(0xFF408AFF),
    Color.White.copy(alpha = 0.92f),
    Color.White.copy(alpha = 0.42f),
    Color.White.copy(alpha = 0.72f),
    Color.White.copy(alpha = 0.78f),
    Color(0x29FAC763),
    Color(0xFFFFE385),
    Color(0xFF1C140A),
    Color(0xFFD15E14),
    Color(0xB7FFE8B8),
    Color(0x4DF9A133),
    Color.White.copy(alpha = 0.72f),
    Color.White.copy(alpha = 0.98f),
    Color.White.copy(alpha = 0.88f),
    Color(0xC2FFF0D6),
    Color.White.copy(alpha = 0.96f),
    Color.White.copy(alpha = 0.86f),
    Color(0x85FFF5E0),
    Color.White.copy(alpha = 0.84f),
    Color.White.copy(alpha = 0.64f),
    Color(0xFFFFF2D6),
    Color(0xFFEBF5FF),
)

private fun darkMarketplaceV2Colors() = MarketplaceV2Colors(
    true,
    Color(0xFF1A1726),
    Color(0xFF121421),
    Color(0xFF0A0D14),
    Color(0xFFF0EAFB),
    Color(0xFFB8B3D1),
    Color(0xFF8C87A6),
    Color(0xFFFFC24D),
    Color(0xFFF0A338),
    Color(0xFFF06B5E),
    Color(0xFF6394FF),
    Color(0xEB292638),
    Color(0x8A2E293F),
    Color(0xC73A354F),
    Color(0x29FBD670),
    Color(0x1FFAC763),
    Color(0xFFEDA946),
    Color(0xFF1C140A),
    Color(0xFFFFB847),
    Color(0x6B66401F),
    Color(0x3DFFB54D),
    Color(0xB8363347),
    Color(0xF5383347),
    Color(0xEB29263A),
    Color(0xF0211F30),
    Color(0xF72B293A),
    Color(0xF0212133),
    Color(0xF5191A29),
    Color(0xDB262436),
    Color(0xB8262436),
    Color(0xFF302B3D),
    Color(0xFF1F2438),
)

/**
 * Exact, case-sensitive match; any other stock_status, including empty, counts as in stock.
 */
val MarketplaceGoodsSummary.isSoldOut: Boolean
    get() = stock_status == "soldout"

val MarketplaceGoodsDetail.isSoldOut: Boolean
    get() = stock_status == "soldout"

/**
 * A blank price_display, empty or whitespace only, falls back to the numeric price with the star
 * unit appended.
 */
fun MarketplaceGoodsSummary.priceText(): String =
    price_display.ifBlank { "$price 星星" }

fun MarketplaceGoodsDetail.priceText(): String =
    price_display.ifBlank { "$price 星星" }

// Type 2 goods cannot be redeemed; type 3 is claimed by watching an ad.
fun MarketplaceGoodsSummary.actionTitle(): String =
    when {
        // Branch order sets priority: an unsupported type wins over a closed time rule, which wins
        // over sold out. A closed rule shows status_text, else message, else a default.
        goods_type == 2 -> "暂不支持兑换"
        !time_rule.can_buy -> time_rule.status_text.ifBlank { time_rule.message ?: "暂不可兑换" }
        isSoldOut -> "已售罄"
        goods_type == 3 -> "观看广告领取"
        else -> "立即兑换"
    }

/**
 * Mirrors the summary version; change both together so the list and detail views agree.
 */
fun MarketplaceGoodsDetail.actionTitle(): String =
    when {
        goods_type == 2 -> "暂不支持兑换"
        !time_rule.can_buy -> time_rule.status_text.ifBlank { time_rule.message ?: "暂不可兑换" }
        isSoldOut -> "已售罄"
        goods_type == 3 -> "观看广告领取"
        else -> "立即兑换"
    }

val MarketplaceGoodsSummary.isActionEnabled: Boolean
    get() = when (goods_type) {
        // Only types 1 and 3 can be enabled, and only while the time rule allows buying and stock
        // remains; every other type stays disabled.
        1, 3 -> time_rule.can_buy && !isSoldOut
        else -> false
    }

val MarketplaceGoodsDetail.isActionEnabled: Boolean
    get() = when (goods_type) {
        1, 3 -> time_rule.can_buy && !isSoldOut
        else -> false
    }

fun MarketplaceGoodsSummary.badgeText(): String? =
    when {
        // Time status outranks the type text, which outranks the hot, new and recommend flags in
        // that order; null means no badge.
        time_rule.status == "presale" || time_rule.status == "not_started" -> time_rule.status_text.ifBlank { "即将开售" }
        time_rule.status == "ended" -> time_rule.status_text.ifBlank { "已结束" }
        goods_type_text.isNotBlank() -> goods_type_text
        is_hot == 1 -> "热门"
        is_new == 1 -> "新品"
        is_recommend == 1 -> "推荐"
        else -> null
    }

fun formatMarketplaceV2Countdown(totalSeconds: Int): String {
    // Negative input is clamped, giving 00:00:00. For example, 90061 gives 1 day, 1 hour, 1 minute
    // and 1 second, shown as 1天 01:01:01.
    val seconds = totalSeconds.coerceAtLeast(0)
    val days = seconds / 86400
    val hours = seconds % 86400 / 3600
    val minutes = seconds % 3600 / 60
    val restSeconds = seconds % 60
    // The day prefix appears only from 86400 seconds on; hours are taken modulo a day, so they
    // stay within 00 to 23.
    return if (days > 0) {
        "${days}天 ${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${restSeconds.toString().padStart(2, '0')}"
    } else {
        "${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${restSeconds.toString().padStart(2, '0')}"
    }
}
