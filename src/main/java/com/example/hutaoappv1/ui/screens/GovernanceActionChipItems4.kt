/*
 * Draws one action pair as a choice chip for a lazy-list row.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GovernanceActionChipItems4(private val items: List<Pair<String, String>>, private val selectedAction: String, private val onSelect: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        // The first value is the one compared with selectedAction and sent to onSelect, and the
        // second is the label.
        GovernanceChoiceChip(ui.second, (selectedAction == ui.first)) { onSelect(ui.first) }
    }
}
