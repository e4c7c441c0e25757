/*
 * Returning this object ends a DisposableEffect with no work on disposal.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect 的空清理结果。 */
private object ReplyBottomSheetDisposable : DisposableEffectResult {
    override fun dispose() {}
}
