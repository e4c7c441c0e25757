/*
 * Renders one row of a lazy list whose entries are already grouped lists of categories. Each
 * category in the row becomes a card with an equal weight, so all cards in the row share its width
 * evenly. A row holding a single card also gets a spacer. Each card's click handler is remembered,
 * keyed on the callback and the category, so recomposition reuses it until one of those changes.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class `CategoryRowItemContent`(
    private val `$items`: List<List<BbsCategoryItem>>,
    private val `$onNavigateToCategory`: (Int, String) -> Unit,
) {
    @Composable
    public operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within `$items`, or the list lookup
        // throws.
        val row: List<BbsCategoryItem> = `$items`[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            content = {
                row.forEach { category: BbsCategoryItem ->
                    val onClick: Function0<Unit> = remember(`$onNavigateToCategory`, category) {
                        BookCircleCategoryNavigation(`$onNavigateToCategory`, category)
                    }
                    CategoryCard(
                        category = category,
                        modifier = Modifier.weight(1f),
                        onClick = onClick
                    )
                }
                // Keep a lone card at half width
                if (row.size == 1) {
                    // With one card, the card and the spacer both have weight 1f, so each takes
                    // half the row. Rows of two or more cards get no spacer.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        )
    }
}
