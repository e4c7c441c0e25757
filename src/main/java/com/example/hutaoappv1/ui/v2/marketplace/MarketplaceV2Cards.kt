/*
 * Builds the V2 marketplace's card pieces: a goods card for the grid plus loading and empty
 * placeholders, each taking its colours from rememberMarketplaceV2Colors. The goods card asks
 * MarketplaceV2SaleUnlocking for its stock text, its action title and whether the action is
 * enabled. It passes the caller's locallyUnlocked flag to all three calls, so the three answers
 * agree.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary

/** One goods card of the V2 grid; a goods whose sale start passed locally shows as buyable. */
@Composable
fun MarketplaceV2GoodsCard(goods: MarketplaceGoodsSummary, locallyUnlocked: Boolean, onClick: () -> Unit) {
    val colors = rememberMarketplaceV2Colors()
    val shape = RoundedCornerShape(16.dp)
    // The outer 6dp padding is a margin outside the card. Clip comes before background and border
    // so both follow the rounded shape, and clickable sits before the inner padding, so the whole
    // card inside the margin responds to taps.
    Column(
        Modifier.padding(6.dp).clip(shape).background(colors.cardFill).border(1.dp, colors.cardStroke, shape)
            .clickable(onClick = onClick).padding(12.dp)
    ) {
        // The image slot is a 1.6:1 box with a placeholder colour and content, so its height
        // depends only on the card width.
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp)).background(colors.placeholderWarm),
            content = `ComposableSingletons$MarketplaceV2ComponentsKt`.goodsImagePlaceholder)
        Spacer(Modifier.height(8.dp))
        Text(goods.goods_name, color = colors.primaryText, fontWeight = FontWeight.Bold, maxLines = 2)
        // The badge line is skipped when badgeText returns null.
        goods.badgeText()?.let { Text(it, color = colors.gold, fontSize = 12.sp) }
        Text(goods.priceText(), color = colors.priceText, fontWeight = FontWeight.Medium)
        Text(MarketplaceV2SaleUnlocking.stockText(goods, locallyUnlocked), color = colors.secondaryText, fontSize = 12.sp)
        // The action line takes the gold accent only when the action is enabled, and the tertiary
        // colour otherwise.
        Text(
            MarketplaceV2SaleUnlocking.actionTitle(goods, locallyUnlocked),
            color = if (MarketplaceV2SaleUnlocking.isActionEnabled(goods, locallyUnlocked)) colors.gold else colors.tertiaryText,
            fontSize = 12.sp
        )
    }
}

/** A full-width card with a spinner and a line of text. */
@Composable
fun MarketplaceV2LoadingCard(text: String) {
    val colors = rememberMarketplaceV2Colors()
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = colors.gold)
        Spacer(Modifier.height(12.dp))
        Text(text, color = colors.secondaryText)
    }
}

@Composable
fun MarketplaceV2EmptyState(title: String, subtitle: String) {
    val colors = rememberMarketplaceV2Colors()
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = colors.primaryText, fontWeight = FontWeight.Bold)
        Text(subtitle, color = colors.secondaryText, fontSize = 13.sp)
    }
}

/**
 * The points-log loading section is the generic loading card with a fixed message.
 */
@Composable
fun PointsLogV2LoadingSection() = MarketplaceV2LoadingCard("星星明细加载中...")
