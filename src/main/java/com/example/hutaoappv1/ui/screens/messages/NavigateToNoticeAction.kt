/*
 * Click action that passes the captured notice's noticeType to the notice navigation callback.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class NavigateToNoticeAction(
    private val onNavigateToNotice: (Int) -> Unit,
    private val notice: NoticeItem,
) : () -> Unit {
    override fun invoke() {
        onNavigateToNotice(notice.noticeType)
    }
}
