/*
 * Holds fixed Compose content for the listening panel: button labels, two confirmation-dialog
 * titles, the previous and next track icons, and a check mark. Each is a top-level val, so its
 * lambda is created once and the same instance is handed to every slot that uses it. Colors come
 * from shared constants such as PrimaryRed and LabelSub.
 */
package com.example.hutaoappv1.ui.reader_v2.tts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 听书面板中复用的固定 Composable 片段（按钮文字、对话框标题与图标）。
 */

// ── TTS panel composables ──

internal val doneButtonLabel: @Composable (RowScope.() -> Unit) = {
                        Text("完成", color = LabelMain, fontSize = 14.sp)
                    }

/**
 * Has the same text and color as continueLabel2, but the two are separate values, so editing one
 * leaves the other unchanged.
 */
internal val continueLabel: @Composable (RowScope.() -> Unit) = {
                                Text("继续", color = PrimaryRed)
                            }

internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
                                    Text("取消", color = LabelSub)
                                }

internal val regenerateQuestion: @Composable () -> Unit = {
                        Text("重新生成听书音频？")
                    }

/**
 * A null contentDescription gives the icon no spoken label of its own. Both skip icons share the
 * 26 dp size and ZhTitleColor tint.
 */
internal val skipPreviousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipPrevious,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = ZhTitleColor,
        )
    }

internal val skipNextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipNext,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = ZhTitleColor,
        )
    }

/**
 * At 16 dp it is much smaller than the 26 dp skip icons, and it is tinted PrimaryRed rather than
 * ZhTitleColor.
 */
internal val checkIcon: @Composable () -> Unit = {
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        tint = PrimaryRed,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }

internal val continueLabel2: @Composable (RowScope.() -> Unit) = {
                                Text("继续", color = PrimaryRed)
                            }

internal val cancelLabel2: @Composable (RowScope.() -> Unit) = {
                                    Text("取消", color = LabelSub)
                                }

/**
 * Like regenerateQuestion, it takes no RowScope receiver and fits a plain title slot.
 */
internal val switchVoiceQuestion: @Composable () -> Unit = {
                        Text("切换音色？")
                    }
