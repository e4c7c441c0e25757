/*
 * Draws a debug overlay for choosing the API domain. When collapsed it is a faint 8dp dot at the
 * top end, and tapping the dot opens a dark panel. The panel collects the run mode and the
 * manual-lock expiry from ApiDomainManager as Compose state, so it redraws whenever either flow
 * emits. It also shows one card for each row returned by DomainDebugController.rows(). Each card's
 * switch writes back through DomainDebugController.setSimulatedDown, keyed by the row's base URL.
 */
package com.example.hutaoappv1.ui.screens.network

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.network.domain.ApiDomainManager
import com.example.hutaoappv1.network.domain.DomainDebugController

/**
 * 域名调试悬浮面板：收起时只显示一个小圆点，点开后显示运行模式、锁定剩余时间与域名列表。
 */
@Composable
fun DomainDebugOverlay(modifier: Modifier = Modifier) {
    // Local remembered flag that starts false, so the overlay opens collapsed each time it enters
    // composition. The dot sets it to true and the close text sets it to false.
    var expanded by remember { mutableStateOf(false) }
    // A timestamp in epoch milliseconds that is passed to remainMinutes. A value of zero or less
    // means no manual lock is set.
    val manualLockUntil by ApiDomainManager.manualLockUntil.collectAsState()
    val runMode by ApiDomainManager.mode.collectAsState()
    Box(modifier = modifier) {
        if (!expanded) {
            // 触发点（半透明小圆点，点击展开面板）
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color(0x55FFFFFF))
                    .clickable { expanded = true }
            )
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xEE000000))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SectionTitle("域名调试")
                    Text(
                        text = "关闭",
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier.clickable { expanded = false }
                    )
                }
                Text(text = "模式: $runMode", color = Color.White, fontSize = 11.sp)
                // The remaining time is read from the system clock during composition, and nothing
                // here schedules a redraw. The figure therefore changes only when the panel
                // recomposes for some other reason.
                Text(text = "锁定剩余: ${remainMinutes(manualLockUntil)}", color = Color.White, fontSize = 11.sp)
                DomainDebugController.rows().forEach { row ->
                    DomainRowItem(row)
                }
                DomainDebugDrawer()
            }
        }
    }
}

/** The panel's action buttons (probe, simulate outages, backup). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DomainDebugDrawer() {
    // FlowRow moves buttons onto a new line when the panel's width runs out. Buttons are spaced
    // 6dp apart on each line.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = ComposableSingletonsDomainDebugDrawerKt.actionButtons)
}

@Composable
private fun SectionTitle(title: String) {
    Text(text = title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * Draws one card for a single domain. The border is translucent green when the row is healthy and
 * translucent red otherwise. This file never passes showSimulatedSwitch, so every card shown here
 * has the switch.
 */
@Composable
private fun DomainRowItem(row: DomainDebugController.DomainRow, showSimulatedSwitch: Boolean = true) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x22FFFFFF))
            .border(
                1.dp,
                Color(if (row.healthy) 0x5500E676 else 0x55FF5252),
                RoundedCornerShape(8.dp)
            )
            .padding(8.dp)
    ) {
        Text(
            text = row.baseUrl,
            color = Color.White,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Builds the status text from health, probe result and latency. For example, healthy,
            // probe OK and 42 ms gives "健康 · ping OK 42ms". An unhealthy row with latency -1 gives
            // "停用 · ping X", because a negative latency is left out.
            Text(
                text = buildString {
                    append(if (row.healthy) "健康" else "停用")
                    append(" · ping ")
                    append(if (row.lastProbeOk) "OK" else "X")
                    if (row.lastLatencyMs >= 0) {
                        append(" ${row.lastLatencyMs}ms")
                    }
                },
                color = Color(if (row.healthy) 0xFF69F0AE else 0xFFFF8A80),
                fontSize = 11.sp
            )
            if (showSimulatedSwitch) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(text = "模拟下线", color = Color(0xFFB0BEC5), fontSize = 10.sp)
                    // The switch's checked state comes only from row.simulatedDown. Toggling it
                    // calls the controller and does not keep any local copy, so the switch moves
                    // only when the row data read on a later recomposition reflects the change.
                    Switch(
                        checked = row.simulatedDown,
                        onCheckedChange = { checked ->
                            DomainDebugController.setSimulatedDown(row.baseUrl, checked)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Turns an expiry timestamp into whole minutes left, using integer division that rounds down. For
 * example, 150,000 ms left gives 150000 / 60000 = 2, shown as "2分", and 59,000 ms left shows "0分".
 * A non-positive timestamp returns "-" and a timestamp in the past returns "已过期".
 */
private fun remainMinutes(expiresAt: Long): String {
    if (expiresAt <= 0L) return "-"
    val remainMs = expiresAt - System.currentTimeMillis()
    if (remainMs <= 0L) return "已过期"
    val minutes = remainMs / 60_000
    return "${minutes}分"
}
