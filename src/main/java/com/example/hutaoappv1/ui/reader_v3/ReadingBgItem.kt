/*
 * Holds one reading background entry, and only isCurrent can be changed.
 */
package com.example.hutaoappv1.ui.reader_v3

data class ReadingBgItem(
    val bgId: Int, val imgId: Long = 0, val bgName: String = "自定义背景",
    val bgUrl: String = "", var isCurrent: Int = 0,
    val config: BgConfig = BgConfig(), val sort: Int = 0
)
