/*
 * Plain id and name pair that post items carry as tags.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUserPostTag(
    val id: Int,
    val name: String
)
