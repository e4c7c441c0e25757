/*
 * Holds one composable lambda, created once, that draws the back arrow icon and its content
 * description.
 */
package com.example.hutaoappv1.ui.screens.network

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLostPageScreenKt {

	// Back arrow icon of the lost page screen.
	val backIcon: @Composable (() -> Unit) = @Composable {
		// The auto-mirrored arrow flips in right-to-left layouts; the second argument is the label
		// accessibility services read aloud.
		Icon(
			Icons.AutoMirrored.Filled.ArrowBack,
			"返回"
		)
	}
}
