/*
 * Shows a bottom sheet over a dimmed backdrop for listening to the current article. Tapping
 * outside the sheet or the close button calls onDismiss. On entry it asks the shared
 * ReaderTtsController to prepare for the article and starting paragraph, then reads playback state
 * from that controller and sends user actions back to it. When ready-made audio items exist, two
 * tabs switch between realtime synthesis controls and a list of those items. While playback is
 * active, changing voice, rate or pitch first asks for confirmation, because the change restarts
 * synthesis from the current position.
 */
package com.example.hutaoappv1.ui.reader.tts

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.tts.ReaderTtsArticle
import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.tts.TtsStatus
import com.example.hutaoappv1.tts.TtsVoice
import com.example.hutaoappv1.tts.ZhAudioItem
import com.example.hutaoappv1.tts.isActive

/**
 * Entry composable for the panel. startParagraphDPIndex is passed through to preparePanel
 * unchanged, and null is allowed. bottomPadding is applied inside the white sheet, so the sheet's
 * background also fills that inset.
 */
@Composable
fun ReaderTtsPanel(
    article: ReaderTtsArticle,
    startParagraphDPIndex: Int?,
    onDismiss: () -> Unit,
    bottomPadding: Dp = 0.dp,
) {
    // One context is captured here and reused for the toast and for every controller call that
    // needs it.
    val context = LocalContext.current
    var selectedTab by remember { mutableIntStateOf(0) } // 0=我的听书,1=其他

    // Runs again only when the article id or the start index changes. A new article object with
    // the same id and index does not prepare the panel again.
    LaunchedEffect(article.articleId, startParagraphDPIndex) {
        ReaderTtsController.preparePanel(context, article, startParagraphDPIndex)
    }

    // Keyed on the message text itself, so each new non-null message shows one toast. If the same
    // text were posted again without the key changing, the effect would not run again. That is why
    // the message is cleared right after it is shown.
    LaunchedEffect(ReaderTtsController.latestUserMessage) {
        // A null message returns early. This is the normal path on first composition and after
        // clearMessage has run.
        val message = ReaderTtsController.latestUserMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        ReaderTtsController.clearMessage()
    }

    // There are two separate interaction sources, one for the backdrop and one for the sheet. Both
    // clickables pass indication = null, so neither shows a ripple.
    val dismissInteractionSource = remember { MutableInteractionSource() }
    val panelInteractionSource = remember { MutableInteractionSource() }

    // A full-screen translucent scrim. Any tap that reaches it dismisses the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(
                interactionSource = dismissInteractionSource,
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        // The sheet takes 72% of the screen height and is anchored to the bottom. Its no-op
        // clickable consumes taps on the sheet so they do not fall through to the scrim's
        // onDismiss. The content padding comes after the clickable, so the padded margins also
        // catch taps.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Color.White)
                .padding(bottom = bottomPadding)
                .clickable(
                    interactionSource = panelInteractionSource,
                    indication = null,
                    onClick = {},
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A small rounded bar centred at the top of the sheet. No gesture is attached to it.
            Box(
                modifier = Modifier
                    .width(36.dp)
                    .height(4.dp)
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0xFFE0E0E0)),
            )
            Spacer(modifier = Modifier.height(12.dp))

            // 头部居左: Listen + 作品名 + 关闭按钮
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "听书",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // A blank article title falls back to a fixed placeholder label. The title is
                    // kept to one ellipsized line.
                    Text(
                        text = article.articleTitle.takeIf { it.isNotBlank() } ?: "当前章节",
                        color = Color(0xFF777777),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Calls the same onDismiss as a tap on the scrim.
                TextButton(onClick = onDismiss) {
                    Text("关闭", fontSize = 13.sp)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            TtsStatusLine(status = ReaderTtsController.status)

            // The extra message line is only laid out when the text is non-blank, so a blank
            // message leaves no empty gap.
            if (ReaderTtsController.panelMessage.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    ReaderTtsController.panelMessage,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // 我的听书 / 其他 标签
            if (ReaderTtsController.zhAudioItems.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF5F5F5))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SourceTab(
                        text = "我的听书",
                        selected = selectedTab == 0,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedTab = 0 },
                    )
                    SourceTab(
                        text = "其他",
                        selected = selectedTab == 1,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedTab = 1 },
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Both conditions are required. If the item list becomes empty while tab 1 is
            // selected, the realtime section shows instead of an empty list.
            if (selectedTab == 1 && ReaderTtsController.zhAudioItems.isNotEmpty()) {
                ZhAudioSection(controller = ReaderTtsController)
            } else {
                RealtimeTtsSection(controller = ReaderTtsController)
            }
        }
    }
}

/**
 * Turns a TtsStatus into one line of grey text, with a small spinner while configuration is
 * loading.
 */
@Composable
private fun TtsStatusLine(status: TtsStatus) {
    // Failed carries its own message, which is shown as is. Any status not listed falls into else
    // and shows an empty string.
    val text = when (status) {
        TtsStatus.Idle -> "请选择音色并开始听书"
        TtsStatus.LoadingInfo -> "正在获取听书配置..."
        TtsStatus.Connecting -> "正在连接听书服务..."
        TtsStatus.Handshaking -> "正在握手..."
        TtsStatus.Authing -> "正在鉴权..."
        TtsStatus.Streaming -> "正在播放"
        TtsStatus.Paused -> "已暂停"
        TtsStatus.Finished -> "生成完成，等待播放队列结束"
        TtsStatus.PlaybackCompleted -> "本章播放完成"
        is TtsStatus.Failed -> status.message
        TtsStatus.Closed -> "已停止"
        else -> ""
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The spinner is shown only for LoadingInfo. The connecting, handshaking and authing
        // stages show text only.
        if (status == TtsStatus.LoadingInfo) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = Color(0xFFE74C3C),
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = text, color = Color(0xFF777777), fontSize = 13.sp)
    }
}

/**
 * One half of the segmented control. The selected tab gets a white fill and bold black text on the
 * grey track drawn by the parent row. The caller passes modifier with weight so the two tabs share
 * the width equally.
 */
@Composable
private fun SourceTab(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = if (selected) Color.Black else Color(0xFF777777),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Gates a settings change on playback state. When the controller reports an active status, the
 * message and action are stored in the caller's dialog state, which opens the confirm dialog, and
 * nothing runs yet. Otherwise the action runs at once. A second call before the dialog is answered
 * overwrites the stored pair, so only the latest action is kept.
 */
private fun runWithRestartConfirm(
    controller: ReaderTtsController,
    pendingMessage: MutableState<String?>,
    pendingAction: MutableState<(() -> Unit)?>,
    message: String,
    action: () -> Unit,
) {
    if (controller.status.isActive()) {
        pendingMessage.value = message
        pendingAction.value = action
    } else {
        action()
    }
}

/**
 * 实时合成 Tab
 */
@Composable
private fun RealtimeTtsSection(controller: ReaderTtsController) {
    // The realtime synthesis tab. It holds the pending confirm state, so switching tabs or closing
    // the panel drops an unanswered dialog.
    val context = LocalContext.current
    // Set together by runWithRestartConfirm and always cleared together. The dialog needs both to
    // be non-null.
    val pendingMessage = remember { mutableStateOf<String?>(null) }
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }

    if (pendingMessage.value != null && pendingAction.value != null) {
        // The confirm button reads the action before clearing the state, then invokes it.
        // Dismissing the dialog or pressing cancel clears both values, so nothing is applied. The
        // message is inserted into the prompt text to name which setting is changing.
        AlertDialog(
            onDismissRequest = { pendingMessage.value = null; pendingAction.value = null },
            title = { Text("正在播放") },
            text = {
                Text("播放中修改${pendingMessage.value ?: ""}需要从当前段落重新连接并生成音频，是否继续？", fontSize = 14.sp, lineHeight = 20.sp)
            },
            confirmButton = {
                TextButton(onClick = {
                    val action = pendingAction.value
                    pendingMessage.value = null
                    pendingAction.value = null
                    action?.invoke()
                }) { Text("继续并重连") }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingMessage.value = null
                    pendingAction.value = null
                }) { Text("取消", fontSize = 13.sp) }
            },
        )
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text("音色", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // With an empty voice list only a placeholder is shown, and no chips can be selected.
        if (controller.voices.isEmpty()) {
            Text("暂无可用音色", color = Color(0xFF999999), fontSize = 13.sp)
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The highlight compares voiceID with controller.selectedVoiceID, so at most the
                // chip with a matching id is marked.
                controller.voices.forEach { voice ->
                    val selected = voice.voiceID == controller.selectedVoiceID
                    VoiceChip(
                        voice = voice,
                        selected = selected,
                        onClick = {
                            runWithRestartConfirm(controller, pendingMessage, pendingAction, "音色") {
                                // A restart happens only if selectVoice returns true. Status is
                                // checked again inside the action because the action may run
                                // later, after confirmation. If playback stopped in the meantime,
                                // only the new voice is stored.
                                if (controller.selectVoice(context, voice)) {
                                    if (controller.status.isActive()) {
                                        controller.restartRealtimeFromCurrentPosition(context)
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))
        // TtsSliderRow passes whole numbers. While playback is active, every drag step goes to the
        // confirm gate instead of moving the value, so the slider stays put until confirmed. The
        // last step before confirming is the value applied.
        TtsSliderRow(
            label = "语速",
            value = controller.speechRate,
            onValueChange = { newValue ->
                runWithRestartConfirm(controller, pendingMessage, pendingAction, "语速") {
                    // The rate is updated first so that the restart, if any, uses the new value.
                    // Pitch follows the same order below.
                    controller.updateSpeechRate(context, newValue)
                    if (controller.status.isActive()) {
                        controller.restartRealtimeFromCurrentPosition(context)
                    }
                }
            },
        )
        Spacer(modifier = Modifier.height(12.dp))
        TtsSliderRow(
            label = "音调",
            value = controller.pitch,
            onValueChange = { newValue ->
                runWithRestartConfirm(controller, pendingMessage, pendingAction, "音调") {
                    controller.updatePitch(context, newValue)
                    if (controller.status.isActive()) {
                        controller.restartRealtimeFromCurrentPosition(context)
                    }
                }
            },
        )

        Spacer(modifier = Modifier.height(18.dp))
        // Read once per composition and used to decide whether the stop button is shown.
        val active = controller.status.isActive()
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One button both starts and toggles pause. It is disabled only while status is
            // LoadingInfo.
            Button(
                onClick = {
                    controller.togglePlayPause(context)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                enabled = controller.status != TtsStatus.LoadingInfo,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
            ) {
                // Finished is grouped with Streaming as "pause" because, per the status text,
                // generation is done but queued audio is still playing. Every other status,
                // including Failed, Closed and PlaybackCompleted, offers "start".
                Text(
                    when {
                        controller.status == TtsStatus.Paused -> "继续听书"
                        controller.status == TtsStatus.Streaming || controller.status == TtsStatus.Finished -> "暂停听书"
                        else -> "开始听书"
                    },
                    color = Color.White,
                    fontSize = 15.sp,
                )
            }
            // Stop is shown only while isActive() holds. When playback is inactive the row holds
            // only the main button.
            if (active) {
                TextButton(onClick = { controller.stop() }, modifier = Modifier.height(46.dp)) {
                    Text("停止")
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))
        // The sleep timer is shared with the other tab, which shows the same section at its end.
        SleepTimerSection(controller = controller)
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "已接入实时 WebSocket、临时 AAC 队列播放、暂停/继续和正文高亮跟随。",
            color = Color(0xFF999999),
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Shows the timer label and a scrollable row of preset chips. Every chip calls straight into the
 * controller, and this section has no confirm step.
 */
@Composable
private fun SleepTimerSection(controller: ReaderTtsController) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("定时关闭", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(8.dp))
            // A blank label is shown as "not enabled".
            Text(
                text = controller.sleepTimerLabel.ifBlank { "未开启" },
                color = Color(0xFF999999),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The "off" chip counts as selected when sleepTimerEndAtMs is 0L. Zero is therefore
            // read as "no timer scheduled".
            SleepTimerChip(
                text = "关闭",
                selected = controller.sleepTimerEndAtMs == 0L,
                onClick = { controller.cancelSleepTimer() },
            )
            // Preset chips are matched by prefix on the controller's label. For example, a label
            // starting with "30分钟" highlights only the 30 chip, because none of the other presets
            // is a prefix of it.
            listOf(15, 30, 45, 60, 90).forEach { minutes ->
                SleepTimerChip(
                    text = "${minutes}分钟",
                    selected = controller.sleepTimerLabel.startsWith("${minutes}分钟"),
                    onClick = { controller.scheduleSleepTimer(minutes) },
                )
            }
        }
    }
}

/**
 * A pill-shaped chip. The selected state changes the background, the text colour and the weight.
 */
@Composable
private fun SleepTimerChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFFFFF0EE) else Color(0xFFF7F7F7))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            color = if (selected) Color(0xFFE74C3C) else Color(0xFF555555),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * A fixed-width voice card with the name on one line and a description of up to two lines.
 */
@Composable
private fun VoiceChip(
    voice: TtsVoice,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(132.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color(0xFFFFF0EE) else Color(0xFFF7F7F7))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = voice.voiceName,
            fontSize = 14.sp,
            color = if (selected) Color(0xFFE74C3C) else Color.Black,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Falls back from the description to the gender, then to a generic label, skipping blank
        // strings at each step.
        Text(
            text = voice.voiceDesc.takeIf { it.isNotBlank() } ?: voice.gender.takeIf { it.isNotBlank() } ?: "通用音色",
            color = Color(0xFF888888),
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A labelled slider over -50..50 with the integer value shown on the right.
 */
@Composable
private fun TtsSliderRow(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(44.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Values are cut to integers with toInt, which rounds toward zero. For example, 12.7
        // becomes 12 and -3.9 becomes -3. The number shown on the right is cut the same way.
        Slider(
            value = value,
            onValueChange = { onValueChange(it.toInt().toFloat()) },
            valueRange = -50f..50f,
            modifier = Modifier.weight(1f),
        )
        Text(value.toInt().toString(), modifier = Modifier.width(34.dp), color = Color(0xFF777777), fontSize = 13.sp)
    }
}

/**
 * The tab for ready-made audio. Tapping a row hands that item to playZhAudio. This tab uses no
 * confirm dialog, even during active playback.
 */
@Composable
private fun ZhAudioSection(controller: ReaderTtsController) {
    val context = LocalContext.current
    val items = controller.zhAudioItems
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("其他音频", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // At most the first 20 items are listed, and each click plays that item. Dividers are
            // drawn between rows.
            items.take(20).forEachIndexed { index, item ->
                ZhAudioRow(item = item, onClick = { controller.playZhAudio(context, item) })
                if (index < items.lastIndex) {
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "点击即可播放成品音频；同一声音会按列表自动连播，且不会高亮正文。",
            color = Color(0xFF999999),
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The same sleep timer controls as the realtime tab, so the timer can be set from either
        // tab.
        SleepTimerSection(controller = controller)
    }
}

/**
 * A full-width tappable row showing the item's display title with its subtitle below.
 */
@Composable
private fun ZhAudioRow(item: ZhAudioItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(item.displayTitle, fontSize = 14.sp, color = Color.Black, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(2.dp))
        Text(item.subtitle, color = Color(0xFF999999), fontSize = 12.sp)
    }
}
