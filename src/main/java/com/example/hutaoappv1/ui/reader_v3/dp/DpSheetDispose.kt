/*
 * A DisposableEffectResult whose dispose() is empty, so disposing the effect performs no cleanup.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import androidx.compose.runtime.DisposableEffectResult

class DpSheetDispose(): DisposableEffectResult by object : DisposableEffectResult {
                    override fun dispose() {
                    }

                }
