/*
 * Immutable value holding an ad status code with its award code, name and callback time.
 */
package com.example.hutaoappv1.ui.screens

internal data class AdStatusResult(
    val status: Int,
    val awardCode: String,
    val awardName: String,
    val callbackTime: String
)
