package com.example.hutaoappv1.ui.reader_v2

// ==================== Thin helpers (no capture) ====================

object AllFontsItemKeyNull : (Any?) -> Nothing? {
    /**
     * Always yields null, so no item gets an explicit key.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
