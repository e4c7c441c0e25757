package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the chapter list sheet.
 */
object ChapterListSheetComposables {

    // Title of the refresh dialog
    internal val refreshChaptersDialogTitle: @Composable () -> Unit = {
        Text("刷新章节", fontWeight = FontWeight.Bold)
    }

    // Warning text of the refresh dialog
    internal val refreshChaptersWarningText: @Composable () -> Unit = {
        Text(
            text = "不要频繁点击，本功能每天限制使用50次。如果刷新后没有更新就尝试反馈或者等一段时间再试，频繁刷新将会封号。",
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }

    // Bottom padding item of the chapter list
    internal val chapterListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(32.dp))
    }
}
