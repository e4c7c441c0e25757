/*
 * Disposal result whose dispose does nothing, so no cleanup runs.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

import androidx.compose.runtime.DisposableEffectResult

class ReplyBottomSheetOnDispose : DisposableEffectResult { override fun dispose() = Unit }
