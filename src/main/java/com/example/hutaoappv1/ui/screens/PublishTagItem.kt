/*
 * Immutable holder for one publish tag with its use count.
 */
package com.example.hutaoappv1.ui.screens

data class PublishTagItem(
    val id: Int,
    val name: String,
    val useCount: Int
)
