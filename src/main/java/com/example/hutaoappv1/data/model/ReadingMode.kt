/*
 * Selects continuous scrolling or paged layout for reading.
 */
package com.example.hutaoappv1.data.model

enum class ReadingMode {
    SCROLL,
    PAGE
}
