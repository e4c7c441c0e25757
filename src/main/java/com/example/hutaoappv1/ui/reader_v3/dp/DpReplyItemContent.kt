/*
 * Returns the per-index content lambda of a lazy reply list. The selection callback is remembered
 * per (vm, item), so recomposition keeps the same instance until either of them changes.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/** The item content of the dp reply list: reply [items] of [target], one DpReplyChildItem each. */
fun DpReplyItemContent(items: List<DpItem>, target: DpItem, vm: DpViewModel, textColor: Color,
                       subTextColor: Color,
                       bgColor: Color,
                       onOpenUserProfile: (String) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { idx ->
                val item = items[idx]
                val parentNick = if (item.parentId != null && item.parentId != target.dpId) {
                    // A parent that is neither null nor the target is looked up among vm.replies;
                    // if it isn't loaded there, target.nickname is shown instead.
                    vm.replies.firstOrNull { it.dpId == item.parentId }?.nickname ?: target.nickname
                } else null
                DpReplyChildItem(item,textColor, subTextColor,
                    bgColor,vm, remember(vm, item) { DpReplySheetSelectReply(vm,item) },
                    parentNick,onOpenUserProfile)
            }
