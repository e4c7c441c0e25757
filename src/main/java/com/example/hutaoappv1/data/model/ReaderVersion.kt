/*
 * Lists the selectable reader implementations, each with a display label.
 */
package com.example.hutaoappv1.data.model

enum class ReaderVersion(val label: String) {
    LEGACY("V1 \u9605\u8bfb\u5668"),
    V2("V2 \u9605\u8bfb\u5668"),
    V3("V3 \u9605\u8bfb\u5668")
}
