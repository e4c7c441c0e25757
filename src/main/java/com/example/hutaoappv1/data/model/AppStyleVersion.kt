/*
 * Enumerates the app style versions; AppStyleVersionStore persists each one by its rawValue
 * string.
 */
package com.example.hutaoappv1.data.model

/**
 * 应用样式版本，首次安装默认使用 V2。
 */
enum class AppStyleVersion(val rawValue: String, val label: String) {
    CLASSIC(rawValue = "classic", label = "V1"),
    V2(rawValue = "v2", label = "V2")
}
