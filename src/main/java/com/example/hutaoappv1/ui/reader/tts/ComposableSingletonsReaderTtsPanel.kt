/*
 * Keeps five prebuilt text lambdas for composable slots, each created once and then reused. Four
 * take a RowScope receiver, as button content slots do, and regenerateAudioDialogTitle is a plain
 * lambda.
 */
package com.example.hutaoappv1.ui.reader.tts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object `ComposableSingletons$ReaderTtsPanelKt` {
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210", color = Color.Black)
    }

    /**
     * Uses the same red as stopButtonText; only stopButtonText also sets its font size.
     */
    internal val continueButtonText: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed", color = Color(0xFFE74C3C))
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = Color(0xFF777777))
    }

    internal val regenerateAudioDialogTitle: @Composable () -> Unit = {
        Text("\u91cd\u65b0\u751f\u6210\u542c\u4e66\u97f3\u9891\uff1f")
    }

    internal val stopButtonText: @Composable RowScope.() -> Unit = {
        Text("\u505c\u6b62", color = Color(0xFFE74C3C), fontSize = 15.sp)
    }
}
