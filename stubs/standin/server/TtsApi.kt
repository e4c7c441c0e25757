/*
 * Stand-in server: the listen endpoints (tts_info.php, recorded audio) and the speech WebSocket.
 *
 * tts_info.php lists the voices of seed-tts.json; a voice is permitted when the caller is logged in
 * and at or above its min_level. get_zh_audio_list.php / get_zh_audio_url.php answer the recorded
 * audio of a chapter (seed-tts.json) for a logged-in caller; the audio itself is served here as
 * silent ADTS AAC. The speech socket ("endpoint_url", path /tts/ws on this server, which redirects the
 * upgrade to okhttp's MockWebServer) mirrors tts/TtsCrypto.kt: a clear client hello, a server hello,
 * X25519 + HKDF-SHA256 keys, then TtsControlEnvelope frames (AES-256-GCM, AAD "session_id|req_id|seq",
 * seq +1 per direction from 1). After auth (a login token of Users) each `start` is answered with
 * `started`, then per sentence of its text `sentence_start`, one binary frame of silent audio and
 * `sentence_end`, then `done`.
 */
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class TtsVoiceSeed(
    val voice_id: String,
    val voice_name: String,
    val voice_desc: String?,
    val language: String?,
    val gender: String?,
    val hot_score: Int,
    val sort_order: Int,
    val min_level: Int
)

class ZhAudioSeed(
    val ts_id: Int,
    val article_id: Int,
    val speaker_name: String,
    val serial_number_text: String?,
    val out_section_title: String?
)

class TtsState(val voices: List<TtsVoiceSeed>, val zhAudio: List<ZhAudioSeed>) {
    /** The `start` requests the speech socket answered (voice, speech_rate, pitch with the text), in order. */
    val startRequests = CopyOnWriteArrayList<Map<String, Any?>>()

    /** The texts of those requests. */
    val spokenTexts: List<String> get() = startRequests.map { it["text"] as? String ?: "" }

    /** The socket server, started on first use. */
    var speechServer: MockWebServer? = null

    companion object {
        fun load(): TtsState {
            val text = TtsState::class.java.getResourceAsStream("seed-tts.json")?.bufferedReader()?.readText()
                ?: java.io.File("stubs/standin/server/seed-tts.json").readText()
            val seed = Gson().fromJson(text, Seed::class.java)
            return TtsState(seed.voices, seed.zh_audio)
        }
    }

    private class Seed(val voices: List<TtsVoiceSeed>, val zh_audio: List<ZhAudioSeed>)
}

private val ttsStates = WeakHashMap<StandInServer, TtsState>()

val StandInServer.tts: TtsState
    get() = synchronized(ttsStates) { ttsStates.getOrPut(this) { TtsState.load() } }

private const val SPEECH_PATH = "/tts/ws"
private const val AUDIO_PATH = "/tts/zh_audio/"

internal fun StandInServer.installTtsApi() {
    handle("tts_info.php") { params, _ -> ttsInfo(userOf(params)) }
    handle("get_zh_audio_list.php") { params, _ ->
        if (userOf(params) == null) return@handle loginExpired()
        val articleId = params.int("article_id")
        StandInServer.ok(tts.zhAudio.filter { it.article_id == articleId }.map {
            mapOf(
                "ts_id" to it.ts_id,
                "speaker_name" to it.speaker_name,
                "serial_number_text" to it.serial_number_text,
                "out_section_title" to it.out_section_title
            )
        })
    }
    handle("get_zh_audio_url.php") { params, _ ->
        if (userOf(params) == null) return@handle loginExpired()
        val item = tts.zhAudio.firstOrNull { it.ts_id == params.int("ts_id") }
            ?: return@handle StandInServer.fail(404, "音频不存在")
        StandInServer.ok(mapOf(
            "ts_id" to item.ts_id,
            "audio_url" to listOf("${baseUrl}${AUDIO_PATH.removePrefix("/")}${item.ts_id}.aac"),
            "expires_at" to System.currentTimeMillis() / 1000 + 3600,
            "is_permanent" to false
        ))
    }
    for (item in tts.zhAudio) {
        handleGet("$AUDIO_PATH${item.ts_id}.aac") { exchange ->
            val bytes = silentAdts(frames = 24)
            exchange.responseHeaders.set("Content-Type", "audio/aac")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
    // The app reaches the socket through this server's origin (hutao.api.base); the upgrade is
    // redirected to the socket server, and OkHttp follows it.
    handleGet(SPEECH_PATH) { exchange ->
        exchange.responseHeaders.set("Location", speechServer().url(SPEECH_PATH).toString())
        exchange.sendResponseHeaders(307, -1)
    }
}

private fun StandInServer.ttsInfo(user: User?): Map<String, Any?> {
    val voices = tts.voices.map { v ->
        val permitted = user != null && user.level >= v.min_level
        mapOf(
            "voice_id" to v.voice_id,
            "voice_name" to v.voice_name,
            "voice_desc" to v.voice_desc.orEmpty(),
            "language" to v.language.orEmpty(),
            "gender" to v.gender.orEmpty(),
            "sample_url" to "",
            "hot_score" to v.hot_score,
            "sort_order" to v.sort_order,
            "need_purchase" to false,
            "price_points" to 0,
            "trial_duration_sec" to 0,
            "trial_text" to "",
            "min_level" to v.min_level,
            "has_permission" to permitted,
            "permission_type" to if (permitted) "free" else if (user == null) "login" else "level",
            "permission_message" to when {
                permitted -> ""
                user == null -> "请先登录后再使用听书"
                else -> "该音色需要会员"
            },
            "can_trial" to false
        )
    }
    return StandInServer.ok(mapOf(
        "tts" to mapOf(
            "endpoint_url" to baseUrl.replaceFirst("http://", "ws://") + SPEECH_PATH.removePrefix("/"),
            "method" to "websocket",
            "protocol" to "hutao-tts-v1",
            "mode" to "realtime",
            "platform" to "android",
            "auth_required" to true,
            "connect_timeout_sec" to 5,
            "timeout_sec" to 60
        ),
        "voices" to voices,
        "voice_permission_policy" to mapOf(
            "version" to 1,
            "all_voices_available" to false,
            "login_required_for_voice" to true,
            "purchase_enabled" to false,
            "trial_enabled" to false
        ),
        "total" to voices.size,
        "cache_ttl_sec" to 300,
        "server_time" to System.currentTimeMillis() / 1000
    ))
}

@Synchronized
private fun StandInServer.speechServer(): MockWebServer {
    tts.speechServer?.let { return it }
    val server = this
    val web = MockWebServer()
    web.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.path == SPEECH_PATH) MockResponse().withWebSocketUpgrade(SpeechSession(server))
            else MockResponse().setResponseCode(404)
    }
    web.start(InetAddress.getByName("127.0.0.1"), 0)
    tts.speechServer = web
    return web
}

/**
 * Silent AAC-LC, 16 kHz mono, in ADTS frames: each raw block is one single channel element with no
 * spectral data (global_gain 140, max_sfb 0), then END.
 */
internal fun silentAdts(frames: Int): ByteArray {
    val raw = byteArrayOf(0x01, 0x18, 0x20, 0x07)
    val len = 7 + raw.size
    val header = byteArrayOf(
        0xFF.toByte(), 0xF1.toByte(),
        ((1 shl 6) or (8 shl 2) or (1 shr 2)).toByte(),
        (((1 and 3) shl 6) or (len shr 11)).toByte(),
        ((len shr 3) and 0xFF).toByte(),
        (((len and 7) shl 5) or 0x1F).toByte(),
        0xFC.toByte()
    )
    return (1..frames).fold(ByteArray(0)) { acc, _ -> acc + header + raw }
}

/** One speech connection, server side. */
private class SpeechSession(private val server: StandInServer) : WebSocketListener() {
    private val gson = Gson()
    private val random = SecureRandom()
    private var sessionId = ""
    private var c2sKey: ByteArray? = null
    private var s2cKey: ByteArray? = null
    private var recvSeq = 0L
    private var sendSeq = 0L
    private var user: User? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val obj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        if (obj == null) {
            webSocket.close(1003, "not json")
            return
        }
        if (c2sKey == null) {
            if (!hello(webSocket, obj)) webSocket.close(1002, "bad client hello")
            return
        }
        val payload = open(obj)
        if (payload == null) {
            webSocket.close(1008, "bad frame")
            return
        }
        val reqId = payload["req_id"] as? String ?: ""
        when (payload["type"]) {
            "auth" -> {
                user = server.users.byToken(payload["token"] as? String)
                if (user != null) send(webSocket, mapOf("type" to "auth_ok"))
                else send(webSocket, mapOf("type" to "auth_fail", "message" to "登录已过期，请重新登录"))
            }
            "start" -> when {
                user == null -> send(webSocket, mapOf("type" to "error", "req_id" to reqId, "message" to "未登录"))
                else -> {
                    server.tts.startRequests.add(payload)
                    speak(webSocket, reqId, payload["text"] as? String ?: "")
                }
            }
            "cancel" -> send(webSocket, mapOf("type" to "cancelled", "req_id" to reqId))
            else -> send(webSocket, mapOf("type" to "error", "req_id" to reqId, "message" to "unknown type"))
        }
    }

    private fun speak(webSocket: WebSocket, reqId: String, text: String) {
        send(webSocket, mapOf("type" to "started", "req_id" to reqId))
        val sentences = text.split(Regex("(?<=[。！？!?；;…])|\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        sentences.forEachIndexed { i, sentence ->
            send(webSocket, mapOf("type" to "sentence_start", "req_id" to reqId, "sentence_seq" to i + 1, "sentence_text" to sentence))
            // 24 frames: an extractor takes a stream for ADTS only past four frames and 188 bytes
            webSocket.send(okio.ByteString.of(*silentAdts(frames = 24)))
            send(webSocket, mapOf("type" to "sentence_end", "req_id" to reqId, "sentence_seq" to i + 1))
        }
        send(webSocket, mapOf("type" to "done", "req_id" to reqId))
    }

    private fun hello(webSocket: WebSocket, obj: JsonObject): Boolean {
        if (obj.get("type")?.asString != "client_hello") return false
        val clientPub = decode(obj.get("client_pub")?.asString)?.takeIf { it.size == 32 } ?: return false
        val clientRandom = decode(obj.get("client_random")?.asString) ?: return false
        val pair = KeyPairGenerator.getInstance("X25519", JDK_EC).generateKeyPair()
        val peer = KeyFactory.getInstance("X25519", JDK_EC).generatePublic(X509EncodedKeySpec(X25519_SPKI_PREFIX + clientPub))
        val shared = KeyAgreement.getInstance("X25519", JDK_EC).run {
            init(pair.private)
            doPhase(peer, true)
            generateSecret()
        }
        val serverRandom = ByteArray(32).also { random.nextBytes(it) }
        sessionId = "tts_" + BigInteger(64, random).toString(16)
        c2sKey = hkdf(shared, clientRandom + serverRandom, "tts-c2s")
        s2cKey = hkdf(shared, clientRandom + serverRandom, "tts-s2c")
        val encoded = pair.public.encoded
        return webSocket.send(gson.toJson(mapOf(
            "type" to "server_hello",
            "v" to 1,
            "session_id" to sessionId,
            "server_pub" to encode(encoded.copyOfRange(encoded.size - 32, encoded.size)),
            "server_random" to encode(serverRandom)
        )))
    }

    /** The decrypted payload of the next client envelope, or null (bad session, seq or tag). */
    private fun open(obj: JsonObject): Map<String, Any?>? = runCatching {
        val seq = obj.get("seq").asLong
        if (obj.get("session_id").asString != sessionId || seq != recvSeq + 1) return null
        val reqId = obj.get("req_id")?.asString.orEmpty()
        val plain = aesGcm(Cipher.DECRYPT_MODE, c2sKey!!, decode(obj.get("nonce").asString)!!,
            "$sessionId|$reqId|$seq".toByteArray(), decode(obj.get("ct").asString)!!)
        recvSeq = seq
        gson.fromJson<Map<String, Any?>>(plain.toString(Charsets.UTF_8), object : TypeToken<Map<String, Any?>>() {}.type)
    }.getOrNull()

    @Synchronized
    private fun send(webSocket: WebSocket, payload: Map<String, Any?>) {
        val seq = ++sendSeq
        val reqId = payload["req_id"] as? String ?: ""
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val ct = aesGcm(Cipher.ENCRYPT_MODE, s2cKey!!, iv, "$sessionId|$reqId|$seq".toByteArray(),
            gson.toJson(payload).toByteArray(Charsets.UTF_8))
        webSocket.send(gson.toJson(mapOf(
            "v" to 1, "frame" to "ctrl", "session_id" to sessionId, "req_id" to reqId, "seq" to seq,
            "ts" to System.currentTimeMillis() / 1000, "alg" to "A256GCM", "nonce" to encode(iv), "ct" to encode(ct)
        )))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit

    companion object {
        /** The JDK's own X25519, whatever other providers (Robolectric's Conscrypt) stand first. */
        private const val JDK_EC = "SunEC"

        /** The X.509 SubjectPublicKeyInfo header of a raw 32-byte X25519 public key. */
        private val X25519_SPKI_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

        private fun aesGcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                updateAAD(aad)
                doFinal(input)
            }

        private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
            val prk = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(salt, "HmacSHA256")); doFinal(ikm) }
            return Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(prk, "HmacSHA256"))
                doFinal(info.toByteArray() + byteArrayOf(1))
            }
        }

        private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        private fun decode(text: String?): ByteArray? = text?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
    }
}
