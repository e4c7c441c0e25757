package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.ui.graphics.Color

/**
 * The V2 marketplace palette, one instance for light and one for dark (MarketplaceV2Theme.kt builds
 * both in this field order).
 */
class MarketplaceV2Colors(
    val isDark: Boolean,
    val backgroundTop: Color,
    val backgroundMiddle: Color,
    val backgroundBottom: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val gold: Color,
    val goldLight: Color,
    val coral: Color,
    val blue: Color,
    val cardFill: Color,
    val cardStroke: Color,
    val controlFill: Color,
    val controlStroke: Color,
    val goldGlow: Color,
    val buttonFill: Color,
    val onButton: Color,
    val priceText: Color,
    val badgeFill: Color,
    val badgeStroke: Color,
    val chipFill: Color,
    val chipSelectedFill: Color,
    val sheetFill: Color,
    val heroFill: Color,
    val dialogFill: Color,
    val inputFill: Color,
    val listHeaderFill: Color,
    val rowFill: Color,
    val rowPressedFill: Color,
    val placeholderWarm: Color,
    val placeholderCool: Color,
)
