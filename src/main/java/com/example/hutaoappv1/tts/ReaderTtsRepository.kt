/*
 * Fetches reader text-to-speech data from a remote API: the TTS service configuration, the list of
 * companion audio tracks for an article, and the playback links for one track. Each public suspend
 * function builds a request with the configured merchant and site IDs. It calls the shared service
 * on the IO dispatcher and turns the response envelope into a TtsRepoResult. A response code of 0
 * means success. Any other code is passed through with the server message, while parse failures
 * and exceptions become code -1. The private parsers read Gson trees field by field and skip
 * malformed entries rather than failing.
 */
package com.example.hutaoappv1.tts

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.network.RetrofitClient
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 阅读 TTS Repository
 *
 * 关键约定：
 * - 解析尽量容错：字段缺失不要 crash
 */
object ReaderTtsRepository {

    /**
     * Created on first access; Kotlin's default lazy is synchronized, so concurrent first calls
     * share one instance.
     */
    private val api: ReaderTtsApiService by lazy {
        RetrofitClient.createSecureService(
            serviceClass = ReaderTtsApiService::class.java,
            securityManager = SecurityManager.getInstance()
        )
    }

    // ==================== 1) TTS 服务配置 ====================
    suspend fun getTtsInfo(token: String?): TtsRepoResult<TtsInfoPayload> = withContext(Dispatchers.IO) {
        // A blank or null token is sent as null here, whereas the other two calls send an empty
        // string for a missing token. Any exception is caught and reported as code -1 with the
        // exception message.
        try {
            // getTtsInfo 只需要 merchant/site/token
            val req = TtsInfoRequest(
                AppConfig.MERCHANT_ID,
                AppConfig.SITE_ID,
                token?.takeIf { it.isNotBlank() }
            )

            val resp = api.getTtsInfo(req)

            if (resp.code != 0) {
                return@withContext TtsRepoResult(false, resp.code, resp.message)
            }

            // The cast throws when data is not a JSON object, which lands in the catch. Null data
            // yields the parse-failure result with code -1.
            val parsed = parseTtsInfoPayload(resp.data as JsonObject?)
                ?: return@withContext TtsRepoResult(false, -1, "听书配置解析失败")

            TtsRepoResult(true, resp.code, resp.message, parsed)
        } catch (e: Exception) {
            TtsRepoResult(false, -1, e.message ?: "获取听书配置失败")
        }
    }

    // ==================== 2) 中文配套音频列表（数字 ID） ====================
    suspend fun getZhAudioList(articleId: Int, token: String?): TtsRepoResult<List<ZhAudioItem>> =
        withContext(Dispatchers.IO) {
            try {
                // token.orEmpty() sends an empty string when no token is given.
                val req = ZhAudioListRequest(
                    token.orEmpty(),
                    AppConfig.MERCHANT_ID,
                    AppConfig.SITE_ID,
                    articleId
                )

                val resp = api.getZhAudioList(req)

                if (resp.code != 0) {
                    // Failures from this call carry an empty list, while the other calls leave the
                    // payload out.
                    return@withContext TtsRepoResult(false, resp.code, resp.message, emptyList())
                }

                // Data that is not an array parses to an empty list, which is still reported as
                // success.
                val remoteList = parseZhAudioList(resp.data as JsonElement?).sortedWith(zhAudioComparator)
                TtsRepoResult(true, resp.code, resp.message, remoteList)
            } catch (e: Exception) {
                TtsRepoResult(false, -1, e.message ?: "获取其他音频失败", emptyList())
            }
        }

    // ==================== 3) 获取音频播放链接 ====================
    suspend fun getZhAudioUrl(tsId: Int, token: String?): TtsRepoResult<ZhAudioURLPayload> =
        withContext(Dispatchers.IO) {
            try {
                val req = ZhAudioUrlRequest(
                    token.orEmpty(),
                    AppConfig.MERCHANT_ID,
                    AppConfig.SITE_ID,
                    tsId
                )

                val resp = api.getZhAudioUrl(req)

                if (resp.code != 0) {
                    return@withContext TtsRepoResult(false, resp.code, resp.message)
                }

                // The parser returns null when data is missing, ts_id is not positive or no
                // non-blank URL exists. That turns a code-0 response into a -1 failure.
                val parsed = parseZhAudioURLPayload(resp.data as JsonObject?)
                    ?: return@withContext TtsRepoResult(false, -1, "播放链接解析失败")

                TtsRepoResult(true, resp.code, resp.message, parsed)
            } catch (e: Exception) {
                TtsRepoResult(false, -1, e.message ?: "获取播放链接失败")
            }
        }

    // ==================== 解析区（容错优先） ====================

    private fun parseTtsInfoPayload(data: JsonObject?): TtsInfoPayload? {
        if (data == null) return null

        // A missing tts object or voices array falls back to an empty container, so the config
        // below is built from the helpers' defaults.
        val ttsObj = data.getAsJsonObject("tts") ?: JsonObject()
        val voicesArr = data.getAsJsonArray("voices") ?: JsonArray()
        val policyObj = data.getAsJsonObject("voice_permission_policy")

        val voices: List<TtsVoice> = buildList {
            voicesArr.forEach { el ->
                val o = el.asJsonObjectOrNull() ?: return@forEach
                // Entries that are not objects or have a blank voice_id are skipped. A blank
                // voice_name falls back to the id.
                val voiceId = o.string("voice_id").ifBlank { return@forEach }

                add(
                    TtsVoice(
                        voiceId,
                        o.string("voice_name").ifBlank { voiceId },
                        o.string("voice_desc"),
                        o.string("language"),
                        o.string("gender"),
                        o.string("sample_url"),
                        o.int("hot_score"),
                        o.int("sort_order"),
                        o.bool("need_purchase"),
                        o.int("price_points"),
                        o.int("trial_duration_sec"),
                        o.string("trial_text"),
                        o.int("min_level"),
                        o.bool("has_permission", true),
                        o.string("permission_type"),
                        o.string("permission_message"),
                        o.bool("can_trial")
                    )
                )
            }
        }

        val tts = TtsConfig(
            ttsObj.string("endpoint_url"),
            ttsObj.string("method"),
            ttsObj.string("protocol"),
            ttsObj.string("mode"),
            ttsObj.string("platform"),
            ttsObj.bool("auth_required", true),
            ttsObj.int("connect_timeout_sec", 5),
            ttsObj.int("timeout_sec", 60)
        )

        // The policy stays null when the response has no voice_permission_policy object.
        val policy = policyObj?.let {
            VoicePermissionPolicy(
                it.int("version", 1),
                it.bool("all_voices_available"),
                it.bool("login_required_for_voice"),
                it.bool("purchase_enabled"),
                it.bool("trial_enabled")
            )
        }

        // Voices sort by ascending sort_order, with ties broken by descending hot_score. For
        // example, (sort 1, hot 10), (sort 0, hot 5) and (sort 1, hot 50) come out as sort 0, then
        // hot 50, then hot 10. A missing total falls back to the count of voices kept after
        // filtering.
        return TtsInfoPayload(
            tts,
            policy,
            voices.sortedWith(compareBy<TtsVoice> { it.sortOrder }.thenByDescending { it.hotScore }),
            data.int("total", voices.size),
            data.int("cache_ttl_sec", 300),
            data.long("server_time")
        )
    }

    private fun parseZhAudioList(data: JsonElement?): List<ZhAudioItem> {
        // Null or JSON-null data gives an empty list.
        if (data == null || data.isJsonNull) return emptyList()

        // 兜底：假设返回可能直接是数组
        if (data.isJsonArray) {
            return buildList {
                data.asJsonArray.forEach { el ->
                    val o = el.asJsonObjectOrNull() ?: return@forEach
                    val tsId = o.int("ts_id")
                    // Entries without a positive ts_id are dropped.
                    if (tsId <= 0) return@forEach

                    add(
                        ZhAudioItem(
                            tsId,
                            o.string("speaker_name"),
                            o.get("serial_number_text").asStringOrNull(),
                            o.get("out_section_title").asStringOrNull()
                        )
                    )
                }
            }
        }

        // 非数组 -> 空
        return emptyList()
    }

    private fun parseZhAudioURLPayload(data: JsonObject?): ZhAudioURLPayload? {
        if (data == null) return null

        val tsId = data.int("ts_id")
        // A missing audio_url array counts as empty. Each element is kept only if it reads as a
        // non-blank string.
        val urlsArr = data.getAsJsonArray("audio_url") ?: JsonArray()
        val urls = buildList {
            urlsArr.forEach { el ->
                val s = el.asStringOrNull()
                if (!s.isNullOrBlank()) add(s)
            }
        }

        if (tsId <= 0 || urls.isEmpty()) return null

        // expires_at becomes null when it is absent, JSON null or not readable as a long.
        return ZhAudioURLPayload(
            tsId,
            urls,
            data.get("expires_at")?.let { if (it.isJsonNull) null else kotlin.runCatching { it.asLong }.getOrNull() },
            data.bool("is_permanent")
        )
    }
}
