/*
 * Shares selected reader text through the system chooser and returns whether the chooser was
 * launched. Empty input and a missing target both show a toast and return false.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * 使用系统分享面板发送选中文字。
 *
 * @return 是否已成功发起 [android.content.Context.startActivity]
 */
fun shareReaderSelection(context: Context, selectedText: String): Boolean {
    // Trimming first means a selection of only spaces or newlines counts as empty and is rejected
    // below.
    val text = selectedText.trim()
    if (text.isEmpty()) {
        Toast.makeText(context, "请选择要分享的文字", Toast.LENGTH_SHORT).show()
        return false
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    val chooser = Intent.createChooser(intent, "分享选中文字")
    // 非 Activity 的 Context 启动页面需要新任务栈
    if (context !is Activity) {
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return try {
        context.startActivity(chooser)
        true
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "未找到可用的分享应用", Toast.LENGTH_SHORT).show()
        false
    }
}
