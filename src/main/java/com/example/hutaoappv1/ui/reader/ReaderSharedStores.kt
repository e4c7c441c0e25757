/*
 * Only type aliases, so no code runs here, and a change to any of these reader_v2 types changes
 * the v1 reader as well.
 */
package com.example.hutaoappv1.ui.reader

/**
 * The v1 reader shares the font, background and bookshelf-status stores (and BgConfig) of reader v2: its FontItem,
 * ReadingBgItem and callers have the same shape, so the v2 objects serve them under the v1 names.
 */
typealias FontManager = com.example.hutaoappv1.ui.reader_v2.FontManager
typealias ReadingBgManager = com.example.hutaoappv1.ui.reader_v2.ReadingBgManager
typealias BookshelfStatusStore = com.example.hutaoappv1.ui.reader_v2.BookshelfStatusStore
typealias BgConfig = com.example.hutaoappv1.ui.reader_v2.BgConfig
