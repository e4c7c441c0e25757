/*
 * Holds whether a home section is shown and its title; sections are disabled by default.
 */
package com.example.hutaoappv1.data.model

data class HomeBbsSectionConfig(
    val enabled: Boolean = false,
    val title: String = ""
)
