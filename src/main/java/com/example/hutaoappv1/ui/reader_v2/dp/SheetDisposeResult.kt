/*
 * An effect result whose dispose does nothing, so disposal cleans nothing up.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

import androidx.compose.runtime.DisposableEffectResult

internal object SheetDisposeResult : DisposableEffectResult {
    override fun dispose() {
        // no-op
    }
}
