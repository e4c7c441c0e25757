/*
 * Immutable id and name pair; equality compares both fields.
 */
package com.example.hutaoappv1.ui.screens

data class BbsTagItem(
    val id: Int,
    val name: String
)
