/*
 * Alignment override choices that ReaderConfigStore stores by name, falling back to DEFAULT.
 */
package com.example.hutaoappv1.data.model

enum class ReaderDebugAlign {
    DEFAULT,
    FORCE_START,
    FORCE_JUSTIFY_SIMPLE,
    FORCE_JUSTIFY_HEADING,
}
