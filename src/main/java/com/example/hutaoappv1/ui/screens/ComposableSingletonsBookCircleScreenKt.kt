/*
 * Keeps eight fixed composable lambdas as singleton values, so each is built once. Seven take a
 * LazyItemScope receiver and draw a single list row through BbsScreenUi: an inline empty-state
 * message, a loading footer or an end-of-list footer. The last has no receiver and draws an
 * icon-and-label row. None reads parameters or state, so each always draws the same content.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsBookCircleScreenKt {
    /**
     * The message is a fixed string. The 16dp horizontal padding is the same in all three inline
     * empty states here.
     */
    internal val lambda_1342840633: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.InlineEmptyState(
            "\u6682\u65e0\u677f\u5757",
            Modifier.padding(horizontal = 16.dp)
        )
    }

    internal val lambda_345197950: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.InlineEmptyState(
            "\u6682\u65e0\u5e16\u5b50\uff0c\u5feb\u53bb\u53d1\u5e03\u7b2c\u4e00\u6761\u5427",
            Modifier.padding(horizontal = 16.dp)
        )
    }

    /**
     * This loading footer is the same as the one at lambda_1135577197, but the two are separate
     * instances.
     */
    internal val lambda_665468097: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.FooterLoading()
    }

    internal val lambda_1676134144: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.FooterEndText()
    }

    internal val lambda_1563978794: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.InlineEmptyState(
            "\u5f53\u524d\u677f\u5757\u8fd8\u6ca1\u6709\u5e16\u5b50",
            Modifier.padding(horizontal = 16.dp)
        )
    }

    internal val lambda_1135577197: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.FooterLoading()
    }

    /**
     * This end footer is the same as the one at lambda_1676134144.
     */
    internal val lambda_903908686: @Composable LazyItemScope.() -> Unit = {
        BbsScreenUi.FooterEndText()
    }

    // Content of the new-post button: add icon followed by its label
    internal val lambda_63164713: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
            Arrangement.spacedBy(6.dp),
            Alignment.CenterVertically
        ) {
            // A null content description marks the icon as decorative, so accessibility relies on
            // the Text label beside it.
            Icon(
                Icons.Filled.Add,
                null,
                Modifier.size(18.dp)
            )
            // spacedBy puts this 13sp label 6dp after the 18dp icon.
            Text(
                "\u53d1\u5e16",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
