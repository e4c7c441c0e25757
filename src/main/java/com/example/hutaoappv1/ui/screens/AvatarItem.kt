/*
 * Value for one avatar choice: image id, URL, and whether it is current.
 */
package com.example.hutaoappv1.ui.screens

data class AvatarItem(val imgId: Int, val avatarUrl: String, val isCurrent: Boolean)
