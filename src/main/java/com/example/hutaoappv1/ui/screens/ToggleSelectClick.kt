/*
 * Toggles one item's uniqueKey in the shared batch-mode selection set and gives haptic feedback on
 * every toggle.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// 批量模式下切换某一项的选中状态
internal class ToggleSelectClick(private val item: ReadHistoryItem, private val haptic: HapticFeedback, private val selectedKeysState: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // 如果已经选中了该项, 就从选中列表中删除, 否则就添加到选中列表中
        val isSelected = selectedKeysState.value.contains(item.uniqueKey)
        // A new Set is assigned rather than mutated in place, so the state change is seen by
        // readers; for example, {a, b} minus b gives {a}, and {a} plus b gives {a, b}.
        selectedKeysState.value = if (isSelected) selectedKeysState.value - item.uniqueKey else selectedKeysState.value + item.uniqueKey
        // 产生震动效果
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}
