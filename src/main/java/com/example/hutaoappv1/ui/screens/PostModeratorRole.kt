/*
 * Pairs a user uid with a numeric role and its display name.
 */
package com.example.hutaoappv1.ui.screens

data class PostModeratorRole(val uid: String, val role: Int, val roleName: String)
