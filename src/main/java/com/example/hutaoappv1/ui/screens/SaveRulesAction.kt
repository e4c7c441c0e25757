/*
 * Saves the edited rules text for category parentCateId through BbsModerationApi.editRules, with
 * the saving flag raised for the duration of the call.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SaveRulesAction(
    private val context: Context,
    private val parentCateId: Int,
    private val isSavingRules: MutableState<Boolean>,
    private val rulesDraft: MutableState<String>,
    private val refreshToken: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        setIsSavingRules(isSavingRules, true)
        val success = BbsModerationApi.editRules(
            context = context,
            cateId = parentCateId,
            rules = getRulesDraft(rulesDraft),
        )
        // The flag is lowered whatever the result. Only a successful save increments the refresh
        // token, and a failed one leaves the draft unchanged.
        setIsSavingRules(isSavingRules, false)
        if (success) {
            setRefreshToken(refreshToken, getRefreshToken(refreshToken) + 1)
        }
    }
}
