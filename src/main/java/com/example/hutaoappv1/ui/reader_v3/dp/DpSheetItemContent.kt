package com.example.hutaoappv1.ui.reader_v3.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DpSheetItemContent(private val items: List<Pair<DpItem, DpItem?>>,private val textColor:Long,
                         private val subTextColor: Long,
                         private val bgColor: Long,
                         private val vm: DpViewModel,
                         private val onOpenUserProfile: (String) -> Unit):@Composable LazyItemScope.(@JvmSuppressWildcards Int) -> Unit by { idx ->
                val (parent, reply) = items[idx]
                /**
                 * Each row shows a parent item with its optional reply; reply is null when there
                 * is none.
                 */
                DpGroupItem(parent, reply,textColor,
                    subTextColor, bgColor, vm,onOpenUserProfile)
            }
