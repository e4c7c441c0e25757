package com.example.hutaoappv1.update

const val UPGRADE_TYPE_FORCE = 2

/**
 * Uses binary units; e.g. 1536 bytes gives "1.50 KB". Zero or negative sizes give an empty string.
 */
fun formatUpdateFileSize(bytes: Long): String {
    if (bytes <= 0L) return ""
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    val length = bytes.toDouble()
    return when {
        // String.format uses the default locale, so the decimal separator can be a comma.
        length >= gb -> String.format("%.2f GB", length / gb)
        length >= mb -> String.format("%.2f MB", length / mb)
        length >= kb -> String.format("%.2f KB", length / kb)
        else -> "$bytes B"
    }
}
