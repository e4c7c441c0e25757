/*
 * Holds one full palette for the redeem-code screen, with text, accent, fill and shadow colors
 * plus four gradient lists. The companion builds a light preset and a dark preset, and UI code
 * reads fields by role without knowing which one it got. isDark lets callers branch on mode
 * without comparing colors.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.ui.graphics.Color

/**
 * As a data class, copy can adjust a preset, and equality compares every color and every gradient
 * list.
 */
internal data class RedeemCodeV2Theme(
  val isDark: Boolean,
  val primaryText: Color,
  val secondaryText: Color,
  val tertiaryText: Color,
  val accent: Color,
  val cardFill: Color,
  val controlFill: Color,
  val fieldFill: Color,
  val headerButtonFill: Color,
  val glassFill: Color,
  val shadow: Color,
  val backgroundGradient: List<Color>,
  val heroGradient: List<Color>,
  val buttonGradient: List<Color>,
  val glassHighlight: List<Color>,
) {
  /**
   * Each factory builds a new instance on every call, but two results from the same factory
   * compare equal.
   */
  companion object {
    /**
     * Light preset: fills are white or pale tints at alpha 0.48 to 0.82, so the background
     * gradient shows through cards and controls, and the tinted shadow sits at 0.16.
     */
    fun light(): RedeemCodeV2Theme =
      RedeemCodeV2Theme(
        isDark = false,
        primaryText = Color(0xFF1B1644),
        secondaryText = Color(0xFF504979),
        tertiaryText = Color(0xFF85819C),
        accent = Color(0xFF7955FF),
        cardFill = Color.White.copy(alpha = 0.48f),
        controlFill = Color(0xFFF6F1FF).copy(alpha = 0.82f),
        fieldFill = Color.White.copy(alpha = 0.62f),
        headerButtonFill = Color.White.copy(alpha = 0.68f),
        glassFill = Color.White.copy(alpha = 0.62f),
        shadow = Color(0xFF7965BE).copy(alpha = 0.16f),
        backgroundGradient = listOf(
          Color(0xFFE1D7FF),
          Color(0xFFF6F1FF),
          Color(0xFFFAF8FF),
        ),
        heroGradient = listOf(
          Color.White.copy(alpha = 0.7f),
          Color(0xFFEEE2FF).copy(alpha = 0.56f),
          Color(0xFFDCD0FF).copy(alpha = 0.42f),
        ),
        buttonGradient = listOf(
          Color(0xFF7F5DFF),
          Color(0xFF6068FF),
          Color(0xFFC070FF),
        ),
        glassHighlight = listOf(
          Color.White.copy(alpha = 0.84f),
          Color.White.copy(alpha = 0.42f),
          Color(0xFFEBE3FF).copy(alpha = 0.25f),
        ),
      )

    /**
     * Dark preset: fills are dark tints at alpha 0.62 to 0.82, the shadow is black at 0.28, and
     * glassHighlight drops to alpha 0.04 to 0.13 so it stays faint on the dark base.
     */
    fun dark(): RedeemCodeV2Theme =
      RedeemCodeV2Theme(
        isDark = true,
        primaryText = Color(0xFFEEE9FF),
        secondaryText = Color(0xFFC8BFE0),
        tertiaryText = Color(0xFFA69CC2),
        accent = Color(0xFFC2B0FF),
        cardFill = Color(0xFF272241).copy(alpha = 0.82f),
        controlFill = Color(0xFF493E71).copy(alpha = 0.62f),
        fieldFill = Color(0xFF1D1931).copy(alpha = 0.76f),
        headerButtonFill = Color(0xFF26203D).copy(alpha = 0.78f),
        glassFill = Color(0xFF26213D).copy(alpha = 0.76f),
        shadow = Color.Black.copy(alpha = 0.28f),
        backgroundGradient = listOf(
          Color(0xFF16122A),
          Color(0xFF241E3E),
          Color(0xFF121425),
        ),
        heroGradient = listOf(
          Color(0xFF2D264F).copy(alpha = 0.86f),
          Color(0xFF483874).copy(alpha = 0.62f),
          Color(0xFF231F3A).copy(alpha = 0.92f),
        ),
        buttonGradient = listOf(
          Color(0xFF6251C0),
          Color(0xFF875BDD),
          Color(0xFFB870E2),
        ),
        glassHighlight = listOf(
          Color.White.copy(alpha = 0.13f),
          Color(0xFF604C94).copy(alpha = 0.10f),
          Color.White.copy(alpha = 0.04f),
        ),
      )
  }
}
