/*
 * Holds one audio entry's metadata and derives its display strings; the title prefers the section
 * title, prefixed by the serial number when both exist, then the speaker name, then a fixed label.
 */
package com.example.hutaoappv1.tts

// 可用声音列表中单个条目的元数据
data class ZhAudioItem(
    val tsID: Int,
    val speakerName: String,

    // 序号与分区名，用于拼接展示标题
    val serialNumberText: String? = null,
    val outSectionTitle: String? = null
) {
    val isPremium: Boolean
        get() = speakerName.trim() == "精品有声"

    val displayTitle: String
        get() {
            val t = (outSectionTitle ?: "").trim()
            val s = (serialNumberText ?: "").trim()
            return when {
                // Serial "3" with section "Intro" gives "3 Intro"; a serial number without a
                // section title is ignored.
                t.isNotBlank() && s.isNotBlank() -> "$s $t"
                t.isNotBlank() -> t
                speakerName.isNotBlank() -> speakerName
                else -> "其他成品音频"
            }
        }

    val subtitle: String
        get() = if (isPremium) "精品有声" else speakerName
}
