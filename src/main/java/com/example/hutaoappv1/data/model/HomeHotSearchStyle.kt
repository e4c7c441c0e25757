/*
 * Display styles for the home hot-search block, each carrying its own label text.
 */
package com.example.hutaoappv1.data.model

enum class HomeHotSearchStyle(val label: String) {
    LIST("列表"),
    HORIZONTAL_PAGED("横版")
}
