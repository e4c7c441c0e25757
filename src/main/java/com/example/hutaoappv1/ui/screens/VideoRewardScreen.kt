/*
 * Runs the watch-video reward flow: load the rules, create a server ad task, show a rewarded ad,
 * report the SDK transaction id, and poll the server until the reward callback arrives. Every
 * server call goes through videoRewardPost. It adds the session token and the merchant and site
 * ids, and turns the reply into a JsonObject or a VideoRewardException. The screen keeps a single
 * AdFlowState in remembered state, and the button starts a flow only from IDLE. The shared
 * AdManager callbacks are reassigned for every flow, and an expired login always ends in
 * handleSessionExpired and the login route.
 */
package com.example.hutaoappv1.ui.screens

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
import android.content.Context
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.LoginRoute
import com.example.hutaoappv1.ad.AdManager
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.ui.screens.marketplace.findActivity
import com.example.hutaoappv1.ui.theme.textSecondary
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The video-reward task endpoints. No code in the tree names them; they are named like the ones it
// names (api/app/an/a/api/*.php).
internal const val VIDEO_REWARD_RULES_URL = "${AppConfig.BASE_URL}api/app/an/a/api/video_reward_rules.php"
internal const val VIDEO_REWARD_CREATE_URL = "${AppConfig.BASE_URL}api/app/an/a/api/video_reward_create.php"
internal const val VIDEO_REWARD_REPORT_URL = "${AppConfig.BASE_URL}api/app/an/a/api/video_reward_report.php"
internal const val VIDEO_REWARD_STATUS_URL = "${AppConfig.BASE_URL}api/app/an/a/api/video_reward_status.php"

/** A failed video-reward call; [loginExpired] when the server says the login expired. */
internal class VideoRewardException(message: String, val loginExpired: Boolean) : Exception(message)

/** The data object of a video-reward call, or the failure the server or the transport gave. */
private fun videoRewardPost(gson: Gson, url: String, params: Map<String, Any?>): Result<JsonObject> {
    /**
     * A null transport result becomes a network-error failure with loginExpired false, so callers
     * never get a null.
     */
    val response = SecureRequestHelper.postEncryptedBlocking(
        url,
        mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID) + params,
        SecureRequestHelper.Options(logTag = "videoReward")
    ) ?: return Result.failure(VideoRewardException("网络异常，请稍后重试", false))
    /**
     * A missing or non-numeric code becomes -1 and is treated as a failure, never as success.
     */
    val code = (response["code"] as? Number)?.toInt() ?: -1
    val message = response["message"]?.toString().orEmpty()
    if (code != 0) {
        // loginExpired needs both code 1 and a message containing 登录. Code 1 with 登录已过期 sets it;
        // code 2 with the same text does not.
        return Result.failure(VideoRewardException(message.ifBlank { "请求失败" }, code == 1 && message.contains("登录")))
    }
    /**
     * A missing data field becomes an empty object. Data that Gson turns into a non-object, such
     * as a list or a string, also becomes an empty JsonObject, so success always carries an
     * object.
     */
    return Result.success(gson.toJsonTree(response["data"] ?: emptyMap<String, Any?>()).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject())
}

/**
 * Reads a primitive field as text; a missing, null, array or object field gives an empty string.
 */
private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

/**
 * Parses through Double so that both 3 and "3.0" read as 3. Fractions are truncated (2.9 becomes
 * 2), and anything unparsable or non-primitive gives 0.
 */
private fun JsonObject.int(name: String): Int = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt() ?: 0

/** Creates an ad task on the server; its guanggaoid goes to the ad SDK as the user id. */
suspend fun createVideoAd(gson: Gson): Result<String> = withContext(Dispatchers.IO) {
    // mapCatching turns a success with a blank guanggaoid into a failure, so callers get either a
    // non-blank id or a failure.
    videoRewardPost(gson, VIDEO_REWARD_CREATE_URL, emptyMap()).mapCatching { data ->
        data.str("guanggaoid").ifBlank { throw VideoRewardException("创建广告任务失败", false) }
    }
}

/** The reward rules: steps, today's watch count, recent records and the award details. */
internal fun fetchRewardRules(gson: Gson): Result<RewardRulesState> =
    videoRewardPost(gson, VIDEO_REWARD_RULES_URL, emptyMap()).map { data ->
        RewardRulesState(
            steps = data.getAsJsonArray("steps")?.map { it.asJsonObject }.orEmpty().map {
                // Every entry of steps must be a JSON object, because asJsonObject is called on
                // each one.
                RewardStep(it.int("step"), it.int("required_count"), it.str("award_code"), it.str("award_name"), it.str("description"))
            },
            totalRequiredCount = data.int("total_required_count"),
            todayWatchCount = data.int("today_watch_count"),
            recentRecords = data.getAsJsonArray("recent_records")?.map { it.asJsonObject }.orEmpty().map {
                RecentRecord(it.str("award_code"), it.str("callback_time"))
            },
            awardInfo = data.getAsJsonObject("award_info")?.entrySet().orEmpty().associate { (code, value) ->
                val award = value.asJsonObject
                // The award_info keys are award codes. The screen looks up step and record codes
                // here and falls back to their own names when a code is absent.
                code to AwardDetail(award.str("award_name"), award.int("award_type"), award.int("award_has_time"), award.int("award_has_points"))
            },
            ruleName = data.str("rule_name")
        )
    }

/** Tells the server the transaction id the ad SDK gave with its reward. */
internal fun reportTransId(gson: Gson, guanggaoId: String, transId: String) {
    // The result is discarded; whether a reward was granted is decided by the status poll, not by
    // this call.
    videoRewardPost(gson, VIDEO_REWARD_REPORT_URL, mapOf("guanggaoid" to guanggaoId, "trans_id" to transId))
}

/** Polls the ad task up to 15 times, 2 s apart, until the server has the ad network's reward callback. */
internal suspend fun pollAdStatus(gson: Gson, guanggaoId: String): Result<AdStatusResult> {
    // Makes at most 15 requests with 14 waits of 2 s between them, so about 28 s plus request time
    // before the timeout. A failed request only uses up an attempt.
    repeat(15) { attempt ->
        val result = videoRewardPost(gson, VIDEO_REWARD_STATUS_URL, mapOf("guanggaoid" to guanggaoId))
        val data = result.getOrNull()
        // Status 2 or higher ends the poll with the award. Lower values and failed calls keep
        // polling.
        if (data != null && data.int("status") >= 2) {
            return Result.success(AdStatusResult(data.int("status"), data.str("award_code"), data.str("award_name"), data.str("callback_time")))
        }
        // There is no wait after the last attempt, so the timeout failure returns at once.
        if (attempt < 14) delay(2000L)
    }
    return Result.failure(VideoRewardException("查询奖励状态超时", false))
}

internal fun setAdFlowState(adFlowState: MutableState<AdFlowState>, value: AdFlowState) {
    adFlowState.value = value
}

/** Loads the rules into [rulesState]; an expired login logs out and goes to login. */
internal fun fetchRules(
    scope: CoroutineScope,
    isLoadingRules: MutableState<Boolean>,
    loadError: MutableState<String?>,
    gson: Gson,
    rulesState: MutableState<RewardRulesState?>,
    context: Context,
    onNavigateToLogin: () -> Unit
) {
    // Launched in the caller's scope. The withContext(IO) keeps the request off the main thread,
    // while the state writes happen back in that scope.
    scope.launch {
        isLoadingRules.value = true
        // Clearing the old error makes the loading text show, instead of a stale error, while the
        // rules are still null.
        loadError.value = null
        val result = withContext(Dispatchers.IO) { fetchRewardRulesResult(gson) }
        // Loading ends on both outcomes before the result is applied, so a failure with no rules
        // shows loadError instead of the loading text.
        isLoadingRules.value = false
        result.onSuccess { rulesState.value = it }.onFailure { error ->
            if ((error as? VideoRewardException)?.loginExpired == true) {
                // An expired login goes to handleSessionExpired with the server message instead of
                // being shown as a load error.
                handleSessionExpired(context, error.message.orEmpty(), onNavigateToLogin)
            } else {
                loadError.value = error.message
            }
        }
    }
}

/** Watch-video reward tasks (看视频领奖励), classic style. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoRewardScreen(onBack: () -> Unit, onNavigateToLogin: () -> Unit) {
    val context = LocalContext.current
    // Null when the context is not backed by an Activity; the watch button then ignores taps.
    val activity = context.findActivity()
    val scope = rememberCoroutineScope()
    // One Gson for the screen's lifetime, passed to every request helper.
    val gson = remember { Gson() }
    val adFlowState = remember { mutableStateOf(AdFlowState.IDLE) }
    val rewardResult = remember { mutableStateOf<AdStatusResult?>(null) }
    val showRewardDialog = remember { mutableStateOf(false) }
    val isLoadingRules = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val rulesState = remember { mutableStateOf<RewardRulesState?>(null) }
    // Keyed on Unit, so the rules load when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { fetchRules(scope, isLoadingRules, loadError, gson, rulesState, context, onNavigateToLogin) }
    DisposableEffect(Unit) { AdCallbackDisposable() }

    // Shows the award name, or a general note when there is no result or its name is blank.
    if (showRewardDialog.value) {
        AlertDialog(
            onDismissRequest = { showRewardDialog.value = false },
            confirmButton = { TextButton(onClick = { showRewardDialog.value = false }) { Text("好的") } },
            title = { Text("奖励已到账") },
            text = { Text(rewardResult.value?.awardName?.ifBlank { null } ?: "本次观看已记录") }
        )
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("看视频领奖励") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } }
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            val rules = rulesState.value
            // Rules already loaded stay on screen during a reload. Only null rules show the
            // loading text or the error, and a null error gives an empty line.
            when {
                rules == null && isLoadingRules.value -> Text("加载中...", color = textSecondary)
                rules == null -> Text(loadError.value ?: "", color = textSecondary)
                else -> {
                    Text(rules.ruleName.ifBlank { "观看广告领取奖励" }, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text("今日已观看 ${rules.todayWatchCount}/${rules.totalRequiredCount}", color = textSecondary)
                    Spacer(Modifier.height(8.dp))
                    rules.steps.forEach { step ->
                        val done = rules.todayWatchCount >= step.requiredCount
                        // The award_info name takes precedence over the step's own award_name.
                        val award = rules.awardInfo[step.awardCode]?.awardName ?: step.awardName
                        Text("第 ${step.step} 档 · 看满 ${step.requiredCount} 次 · $award${if (done) " · 已领取" else ""}")
                    }
                    if (rules.recentRecords.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text("最近记录", fontWeight = FontWeight.Medium)
                        rules.recentRecords.forEach { record ->
                            Text("${rules.awardInfo[record.awardCode]?.awardName ?: record.awardCode} ${record.callbackTime}", color = textSecondary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        // Taps are ignored with no activity or while a flow runs. CREATING is set before the
        // launch, which disables the button and trips the guard for a second tap.
        Button(
            onClick = {
                if (activity == null || adFlowState.value != AdFlowState.IDLE) return@Button
                setAdFlowState(adFlowState, AdFlowState.CREATING)
                scope.launch {
                    // If creation fails, the flow returns to IDLE first so the button works again.
                    // It then either redirects to login or shows a toast.
                    val created = createVideoAdResult(gson)
                    val guanggaoId = created.getOrElse { error ->
                        setAdFlowState(adFlowState, AdFlowState.IDLE)
                        if ((error as? VideoRewardException)?.loginExpired == true) {
                            handleSessionExpired(context, error.message.orEmpty(), onNavigateToLogin)
                        } else {
                            Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    // Holds the transaction id from onAdRewarded so the close handling in
                    // adFlowStateCheck can see whether this ad paid out.
                    val transIdReceived = Ref.ObjectRef<String?>()
                    // AdManager's callbacks are shared and are overwritten for each flow, so they
                    // capture this flow's guanggaoId and holder. They are all set before
                    // loadAndShowAd.
                    AdManager.onAdLoaded = { startAdPlayback(activity, adFlowState) }
                    AdManager.onAdLoadError = { showAdLoadFailed(context, it, adFlowState) }
                    AdManager.onAdPlayError = { showAdPlayFailed(context, it, adFlowState) }
                    // The report runs on IO in the screen scope, separately from the close
                    // handling, which may start before it finishes.
                    AdManager.onAdRewarded = { transId ->
                        transIdReceived.element = transId
                        scope.launch(Dispatchers.IO) { reportRewardTransaction(gson, guanggaoId, transId) }
                    }
                    AdManager.onAdClosed = {
                        scope.launch {
                            adFlowStateCheck(transIdReceived, adFlowState, context, gson, guanggaoId, rewardResult,
                                showRewardDialog, scope, isLoadingRules, loadError, rulesState, onNavigateToLogin)
                        }
                    }
                    // LOADING_AD is set only after every callback is in place.
                    setAdFlowState(adFlowState, AdFlowState.LOADING_AD)
                    loadAndShowAd(activity, guanggaoId)
                }
            },
            enabled = adFlowState.value == AdFlowState.IDLE,
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // This when has no else branch, so any new AdFlowState value needs a label here.
            Text(
                when (adFlowState.value) {
                    AdFlowState.IDLE -> "观看广告"
                    AdFlowState.CREATING -> "准备中..."
                    AdFlowState.LOADING_AD -> "加载广告中..."
                    AdFlowState.PLAYING -> "播放中..."
                    AdFlowState.POLLING -> "查询奖励中..."
                }
            )
        }
    }
}

/**
 * Pops this screen before pushing LoginRoute, so login replaces the reward page instead of
 * stacking on top of it.
 */
data object VideoRewardRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = VideoRewardScreen(onBack = nav::pop, onNavigateToLogin = { nav.pop(); nav.push(LoginRoute) })
}
