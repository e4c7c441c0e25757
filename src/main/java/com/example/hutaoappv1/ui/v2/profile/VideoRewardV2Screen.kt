/*
 * Runs the watch-a-video reward page: it loads the reward rules, shows each step's state and the
 * recent awards, and drives one rewarded-video round at a time. A round goes from IDLE to CREATING
 * while the server creates an ad id, then to LOADING_AD while AdManager loads and plays the ad.
 * AdManager's callbacks, installed for each round, receive the reward's transaction id and, on
 * close, start the status poll that fills the award dialog. The top-level functions wrap the
 * classic page's network calls and copy their results into V2 types.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.LoginRoute
import com.example.hutaoappv1.ad.AdManager
import com.example.hutaoappv1.ui.screens.VideoRewardException
import com.example.hutaoappv1.ui.screens.createVideoAd
import com.example.hutaoappv1.ui.screens.fetchRewardRules
import com.example.hutaoappv1.ui.screens.handleSessionExpired
import com.example.hutaoappv1.ui.screens.marketplace.findActivity
import com.example.hutaoappv1.ui.screens.pollAdStatus
import com.example.hutaoappv1.ui.screens.reportTransId
import com.example.hutaoappv1.ui.theme.textSecondary
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The V2 page talks to the same video-reward endpoints as the classic one (ui/screens/VideoRewardScreen.kt).

internal suspend fun createVideoV2Ad(gson: Gson): Result<String> = createVideoAd(gson)

/**
 * Runs on the IO dispatcher and copies each classic rule type field by field into its V2
 * counterpart; a failed Result passes through unchanged.
 */
internal suspend fun fetchRewardV2Rules(gson: Gson): Result<VideoRewardV2RulesState> = withContext(Dispatchers.IO) {
    fetchRewardRules(gson).map { rules ->
        VideoRewardV2RulesState(
            steps = rules.steps.map { VideoRewardV2Step(it.step, it.requiredCount, it.awardCode, it.awardName, it.description) },
            totalRequiredCount = rules.totalRequiredCount,
            todayWatchCount = rules.todayWatchCount,
            recentRecords = rules.recentRecords.map { VideoRewardV2Record(it.awardCode, it.callbackTime) },
            awardInfo = rules.awardInfo.mapValues { (_, a) -> VideoRewardV2AwardDetail(a.awardName, a.awardType, a.awardHasTime, a.awardHasPoints) }
        )
    }
}

/**
 * Only the award code, award name and callback time of the poll result are kept.
 */
internal suspend fun pollVideoV2AdStatus(gson: Gson, guanggaoId: String): Result<VideoRewardV2StatusResult> =
    pollAdStatus(gson, guanggaoId).map { VideoRewardV2StatusResult(it.awardCode, it.awardName, it.callbackTime) }

internal fun reportVideoV2TransId(gson: Gson, guanggaoId: String, transId: String) = reportTransId(gson, guanggaoId, transId)

/** An award's duration in seconds as days or hours; blank for none. */
internal fun formatVideoRewardV2Time(seconds: Int): String = when {
    // Zero or a negative value means there is no time part.
    seconds <= 0 -> ""
    // Shown as whole days when the value divides evenly, so 172800 gives 2天. Otherwise hours are
    // rounded up: 5400 gives (5400+3599)/3600 = 2小时, and 90000 gives 25小时.
    seconds % 86400 == 0 -> "${seconds / 86400}天"
    else -> "${(seconds + 3599) / 3600}小时"
}

/** Loads the rules into [rulesState]; an expired login logs out and goes to login. */
internal fun fetchRules(
    scope: CoroutineScope,
    context: Context,
    onNavigateToLogin: () -> Unit,
    isLoadingRules: MutableState<Boolean>,
    loadError: MutableState<String>,
    gson: Gson,
    rulesState: MutableState<VideoRewardV2RulesState>
) {
    scope.launch {
        // The loading flag is raised and the old error cleared before the request, so a retry does
        // not keep showing the previous error.
        isLoadingRules.value = true
        loadError.value = ""
        val result = FetchRulesResultLambda(gson)(this)
        // Lowered before the result is handled, so the loading text goes away however the request
        // ends.
        isLoadingRules.value = false
        result.onSuccess { rulesState.value = it }.onFailure { error ->
            if ((error as? VideoRewardException)?.loginExpired == true) {
                handleSessionExpired(context, error.message.orEmpty(), onNavigateToLogin)
            } else {
                loadError.value = error.message.orEmpty()
            }
        }
    }
}

/** Watch-video reward tasks, V2 style: steps with their status, today's count, recent awards. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoRewardV2Screen(onBack: () -> Unit, onNavigateToLogin: () -> Unit) {
    val context = LocalContext.current
    val activity = context.findActivity()
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // Gates the button, since a new round may start only from IDLE; the create-failure path below
    // sets it back.
    val adFlowState = remember { mutableStateOf(VideoRewardV2FlowState.IDLE) }
    // A non-null value shows the award dialog, and both dismissing and confirming clear it.
    val rewardResult = remember { mutableStateOf<VideoRewardV2StatusResult?>(null) }
    val isLoadingRules = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf("") }
    val rulesState = remember { mutableStateOf(VideoRewardV2RulesState()) }
    LaunchedEffect(Unit) { fetchRules(scope, context, onNavigateToLogin, isLoadingRules, loadError, gson, rulesState) }
    // DisposableEffect runs what ClearAdCallbacksEffect returns as its dispose step when the page
    // leaves composition.
    DisposableEffect(Unit) { ClearAdCallbacksEffect() }

    // A blank award name falls back to a generic message that the watch was recorded.
    rewardResult.value?.let { reward ->
        AlertDialog(
            onDismissRequest = { rewardResult.value = null },
            confirmButton = { TextButton(onClick = { rewardResult.value = null }) { Text("好的") } },
            title = { Text("奖励已到账") },
            text = { Text(reward.awardName.ifBlank { "本次观看已记录" }) }
        )
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("看视频领奖励") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } }
        )
        val rules = rulesState.value
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The loading text shows only while no steps exist yet, so a reload keeps the old
            // steps on screen; an error line appears beside it rather than replacing it.
            if (isLoadingRules.value && rules.steps.isEmpty()) Text("加载中...", color = textSecondary)
            if (loadError.value.isNotBlank()) Text(loadError.value, color = textSecondary)
            Text("今日已观看 ${rules.todayWatchCount}/${rules.totalRequiredCount}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            // Marks the first unmet step as current, in list order. With todayWatchCount 3 and
            // steps needing 1, 3, 5 and 8, the steps show claimed, claimed, current and locked.
            var currentMarked = false
            rules.steps.forEach { step ->
                val status = when {
                    rules.todayWatchCount >= step.requiredCount -> VideoRewardV2StepStatus.CLAIMED
                    !currentMarked -> VideoRewardV2StepStatus.CURRENT.also { currentMarked = true }
                    else -> VideoRewardV2StepStatus.LOCKED
                }
                val label = when (status) {
                    VideoRewardV2StepStatus.CLAIMED -> "已领取"
                    VideoRewardV2StepStatus.CURRENT -> "进行中"
                    VideoRewardV2StepStatus.LOCKED -> "未解锁"
                }
                Text("第 ${step.step} 档 · 看满 ${step.requiredCount} 次 · ${step.rewardSummary(rules.awardInfo)} · $label")
            }
            // Each award name is looked up by its code; an unknown code prints the code itself.
            rules.recentRecords.forEach { record ->
                Text("${rules.awardInfo[record.awardCode]?.awardName ?: record.awardCode} ${record.callbackTime}", color = textSecondary, fontSize = 13.sp)
            }
        }
        // A tap does nothing without a host Activity or while a round is running. The state
        // changes at once, so the button is disabled before any network call.
        Button(
            onClick = {
                if (activity == null || adFlowState.value != VideoRewardV2FlowState.IDLE) return@Button
                adFlowState.value = VideoRewardV2FlowState.CREATING
                scope.launch {
                    // Creates an ad id first. On failure the round ends back at IDLE: a
                    // login-expired error goes to handleSessionExpired, and any other error is
                    // shown as a toast.
                    val guanggaoId = CreateVideoAdResult(gson)(this).getOrElse { error ->
                        adFlowState.value = VideoRewardV2FlowState.IDLE
                        if ((error as? VideoRewardException)?.loginExpired == true) {
                            handleSessionExpired(context, error.message.orEmpty(), onNavigateToLogin)
                        } else {
                            Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    // Holds the transaction id from onAdRewarded so the close handler can pass it
                    // to PollRewardStatus; it stays unset if no reward event came.
                    val transIdReceived = Ref.ObjectRef<String>()
                    // AdManager's callbacks are shared properties, so each round overwrites them.
                    // They are set before loadAndShow so that every event of this round finds
                    // them, and each one relaunches its work on the screen's scope.
                    AdManager.onAdLoaded = { scope.launch { ShowAdOnReady(activity, adFlowState)(this) } }
                    AdManager.onAdLoadError = { msg -> scope.launch { AdLoadFailedToast(context, msg, adFlowState)(this) } }
                    AdManager.onAdPlayError = { msg -> scope.launch { AdPlayFailedToast(context, msg, adFlowState)(this) } }
                    // Keeps the id, then reports it together with the ad id on the IO dispatcher
                    // without waiting for the report.
                    AdManager.onAdRewarded = { transId ->
                        transIdReceived.element = transId
                        scope.launch(Dispatchers.IO) { ReportVideoTransId(gson, guanggaoId, transId)(this) }
                    }
                    // On close, PollRewardStatus receives the transaction-id holder, the flow and
                    // dialog state, and the rule-loading state.
                    AdManager.onAdClosed = {
                        scope.launch {
                            PollRewardStatus(transIdReceived, context, adFlowState, gson, guanggaoId, rewardResult, scope,
                                onNavigateToLogin, isLoadingRules, loadError, rulesState)(this)
                        }
                    }
                    // LOADING_AD is set before loadAndShow is called.
                    adFlowState.value = VideoRewardV2FlowState.LOADING_AD
                    AdManager.loadAndShow(activity, guanggaoId)
                }
            },
            enabled = adFlowState.value == VideoRewardV2FlowState.IDLE,
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) { Text(adFlowState.value.title) }
    }
}

/**
 * Going to login pops this page first, so leaving the login screen does not return to it.
 */
data object VideoRewardV2Route : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = VideoRewardV2Screen(onBack = nav::pop, onNavigateToLogin = { nav.pop(); nav.push(LoginRoute) })
}
