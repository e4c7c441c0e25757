/*
 * Submits a moderator's decision on one report. It raises the submitting flag, sends the chosen
 * status and result text through BbsModerationApi.handleReport, and then lowers the flag. Only on
 * success does it patch the matching report in the shared list, clear the selected report and bump
 * the refresh token.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.data.model.UserSession

import kotlinx.coroutines.CoroutineScope

internal class HandleReportAction(
    private val context: Context,
    private val report: ModerationReportItem,
    private val isSubmittingAction: MutableState<Boolean>,
    private val selectedHandleStatus: MutableIntState,
    private val handleResultText: MutableState<String>,
    private val reports: MutableState<List<ModerationReportItem>>,
    private val selectedReportToHandle: MutableState<ModerationReportItem?>,
    private val refreshToken: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        setIsSubmittingAction(isSubmittingAction, true)
        val success = BbsModerationApi.handleReport(
            context = context,
            reportId = report.reportId,
            status = getSelectedHandleStatus(selectedHandleStatus),
            handleResult = getHandleResultText(handleResultText),
        )
        // The flag is lowered before the result is checked, so a false result still clears it,
        // while the selection, status and text stay as they were.
        setIsSubmittingAction(isSubmittingAction, false)
        if (success) {
            // Only entries whose reportId matches this report are replaced; the rest pass through
            // unchanged, and map keeps the list order.
            setReports(reports, getReports(reports).map { current ->
                if (current.reportId == report.reportId) {
                    // Status and result text are read again here rather than reused from the
                    // request, so the local copy gets whatever the state holds after the call
                    // returns.
                    current.copy(
                        status = getSelectedHandleStatus(selectedHandleStatus),
                        handleResult = getHandleResultText(handleResultText),
                        handler = com.example.hutaoappv1.ui.screens.ModerationUser(
                            uid = UserSession.userInfo.uid,
                            nickname = UserSession.userInfo.nickname,
                            avatar = UserSession.userInfo.avatar,
                        ),
                    )
                } else {
                    current
                }
            })
            setSelectedReportToHandle(selectedReportToHandle, null)
            // Incrementing gives the token a new value, for example 4 becomes 5.
            setRefreshToken(refreshToken, getRefreshToken(refreshToken) + 1)
        }
    }
}
