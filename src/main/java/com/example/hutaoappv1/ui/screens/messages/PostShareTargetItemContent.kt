/*
 * Renders one row of a lazy list of share targets, followed by a divider. Tapping a row either
 * marks that target as selected in shared state or shows a toast saying it has no sendable
 * session.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.ui.theme.HutaoAppColors

internal class PostShareTargetItemContent(
    private val items: List<MessagesPostShareTargetUi>,
    private val context: Context,
    private val selectedTarget: MutableState<MessagesPostShareTargetUi?>,
    private val colors: HutaoAppColors
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val target = items[index]
        // Kept per target, context and state holder, so the row reuses one lambda across
        // recompositions.
        val onClick: () -> Unit = remember(
            target,
            context,
            selectedTarget
        ) {
            {
                // A target is selected only if it is enabled and has a non-blank session id, which
                // the sender later uses as the session to send to.
                if (target.enabled && target.sessionId.isNotBlank()) {
                    selectedTarget.value = target
                } else {
                    Toast.makeText(context, "该对象当前暂无可发送会话", Toast.LENGTH_SHORT).show()
                }
            }
        }
        PostShareTargetRow(item = target, onClick = onClick)
        HorizontalDivider(color = colors.divider)
    }
}
