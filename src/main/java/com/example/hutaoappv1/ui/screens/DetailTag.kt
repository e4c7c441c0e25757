package com.example.hutaoappv1.ui.screens

/**
 * Pairs a tag's integer id with its name, compared by value as a data class.
 */
internal data class DetailTag(
    val id: Int,
    val name: String
)
