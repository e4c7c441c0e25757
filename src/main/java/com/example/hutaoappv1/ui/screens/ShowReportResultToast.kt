/*
 * Shows the message as a short toast, falling back to a fixed report-confirmation text when the
 * message is null.
 */
package com.example.hutaoappv1.ui.screens

internal fun showReportResultToast(context: android.content.Context, message: String?) {
    android.widget.Toast.makeText(context, message ?: "举报成功，我们会尽快处理", android.widget.Toast.LENGTH_SHORT).show()
}
