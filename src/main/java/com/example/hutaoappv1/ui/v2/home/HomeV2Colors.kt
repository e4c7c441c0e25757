/*
 * Holds the home UI's color set as one immutable value, with four background stops, text tones,
 * glass, purple action, card, overlay and warning colors, plus a bloom scale and a dark flag.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal fields compare equal, and copy() can derive a variant;
 * isDark is stored separately, so nothing here ties it to the colors.
 */
internal data class HomeV2Colors(
    val backgroundTop: Color,
    val backgroundUpperMiddle: Color,
    val backgroundLowerMiddle: Color,
    val backgroundBottom: Color,
    val bloomScale: Float,
    val topActiveText: Color,
    val topInactiveText: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val placeholderText: Color,
    val glassFill: Color,
    val glassStroke: Color,
    val glassHighlight: Color,
    val actionPurpleStart: Color,
    val actionPurpleEnd: Color,
    val actionPurpleDeep: Color,
    val cardBackground: Color,
    val controlBackground: Color,
    val separator: Color,
    val systemSecondaryText: Color,
    val tertiaryText: Color,
    val dimOverlay: Color,
    val softOverlay: Color,
    val warningBackground: Color,
    val warningBorder: Color,
    val highlight: Color,
    val isDark: Boolean
)
