package com.example.hutaoappv1.ui.reader_v3.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The item content of the dp sheet: one DpGroupItem per (parent, reply) pair of [items]. */
fun DpSheetItemContent(items: List<Pair<DpItem, DpItem?>>, textColor: Color,
                       subTextColor: Color,
                       bgColor: Color,
                       vm: DpViewModel,
                       onOpenUserProfile: (String) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { idx ->
                val (parent, reply) = items[idx]
                /**
                 * Each row shows a parent item with its optional reply; reply is null when there
                 * is none.
                 */
                DpGroupItem(parent, reply,textColor,
                    subTextColor, bgColor, vm,onOpenUserProfile)
            }
