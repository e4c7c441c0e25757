/*
 * Click handler for a share target. If the target is disabled or its session id is blank, it shows
 * a short toast and leaves the selection as it was. Otherwise it stores the target as the
 * selection.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SelectShareTargetAction(
    private val item: MessagesNovelShareTargetUi,
    private val context: Context,
    private val selectedTarget: MutableState<MessagesNovelShareTargetUi?>,
) : () -> Unit {

    override fun invoke() {
        if (!item.enabled || item.sessionId.isBlank()) {
            Toast.makeText(context, "该对象当前暂无可发送会话", Toast.LENGTH_SHORT).show()
            return
        }

        setSelectedTarget(selectedTarget, item)
    }
}
