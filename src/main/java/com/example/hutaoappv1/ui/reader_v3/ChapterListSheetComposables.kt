/*
 * Holds composable lambdas for a chapter list sheet: a bold refresh title, a usage warning and
 * trailing padding for a lazy list. Each is built once as an object val.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ChapterListSheetComposables {
    val refreshChaptersText: @Composable () -> Unit = {
        Text(
            "刷新章节",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The Chinese text warns that refreshing is limited to 50 uses a day. It also says that
     * refreshing too often can get the account banned.
     */
    val refreshWarningText: @Composable () -> Unit = {
        Text(
            text = "不要频繁点击，本功能每天限制使用50次。如果刷新后没有更新就尝试反馈或者等一段时间再试，频繁刷新将会封号。",
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(32.dp))
    }
}
