/*
 * A single shared object holds one nullable home cache and an Int-keyed map of category caches.
 */
package com.example.hutaoappv1.ui.screens

/**
 * Stores book-circle UI state in memory for the current app process.
 */
internal object BookCircleUiStateCache {
    var home: BookCircleHomeUiCache? = null
    val categories = mutableMapOf<Int, BookCircleCategoryUiCache>()
}
