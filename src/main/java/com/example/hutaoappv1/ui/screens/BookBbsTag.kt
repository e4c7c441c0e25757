/*
 * Tag pairing an id with a name; equality needs both to match.
 */
package com.example.hutaoappv1.ui.screens

data class BookBbsTag(val id: Int, val name: String)
