/*
 * Stand-in for the app's backend (the PHP API under api/app/an/a/api/, which can't be had).
 * It speaks the app's own protocol and mirrors libhutao_crypto (src/main/cpp/hutao_crypto.c):
 *  - envelope obfuscation: UTF-8 bytes XOR the repeating key "hutao.wire.v1", then standard Base64;
 *  - handshake (get_notice.php): k and s are RSA-2048 OAEP (SHA-256, MGF1-SHA-256) under the public
 *    key built into the native library; SERVER_PRIVATE_KEY below is its private half;
 *  - every other call: AES-256-GCM under the device's session key, request AAD "t|n|d", reply without
 *    AAD, as JSON {iv, c, tag} in Base64.
 * Business answers are {code, message, data}, code 0 for success. State is kept in memory.
 */
package standin.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

typealias EndpointHandler = (params: Map<String, Any?>, deviceId: String) -> Map<String, Any?>

class StandInServer(private val requestedPort: Int = 0) {

    /** What check_version.php compares the client's version_code against. */
    data class LatestVersion(
        val versionCode: Int = 313,
        val versionName: String = "3.1.3",
        val buildCode: Int = 43,
        val forced: Boolean = false,
        val content: String = "",
        val upgradeUrl: String = "",
        val packageSize: Long = 0L,
        val packageSha256: String = ""
    )

    companion object {
        const val API_PREFIX = "/api/app/an/a/api/"
        const val HANDSHAKE = "get_notice.php"
        const val BACKUP_PATH = "/by/by.php"

        /** A session key stays valid for three hours, like the client's own refresh interval. */
        const val KEY_LIFETIME_SECONDS = 3 * 3600L

        private val OBF_KEY = "hutao.wire.v1".toByteArray(Charsets.UTF_8)
        private const val GCM_TAG_LEN = 16

        fun ok(data: Any? = emptyMap<String, Any?>(), message: String = "ok"): Map<String, Any?> =
            mapOf("code" to 0, "message" to message, "data" to data)

        fun fail(code: Int, message: String): Map<String, Any?> =
            mapOf("code" to code, "message" to message, "data" to emptyMap<String, Any?>())

        fun obfuscateEncode(json: String): String {
            val bytes = json.toByteArray(Charsets.UTF_8)
            for (i in bytes.indices) bytes[i] = (bytes[i].toInt() xor OBF_KEY[i % OBF_KEY.size].toInt()).toByte()
            return Base64.getEncoder().encodeToString(bytes)
        }

        /** Returns null when the text is not Base64. */
        fun obfuscateDecode(encoded: String): String? {
            val bytes = try {
                Base64.getDecoder().decode(encoded.filterNot { it.isWhitespace() })
            } catch (_: IllegalArgumentException) {
                return null
            }
            for (i in bytes.indices) bytes[i] = (bytes[i].toInt() xor OBF_KEY[i % OBF_KEY.size].toInt()).toByte()
            return bytes.toString(Charsets.UTF_8)
        }

        fun sha256Hex(input: String): String =
            MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val keys = ConcurrentHashMap<String, ByteArray>()
    private val rawHandlers = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val handlers = ConcurrentHashMap<String, EndpointHandler>()
    private val getHandlers = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val plainHandlers = ConcurrentHashMap<String, (query: Map<String, String>) -> String>()
    private val privateKey: PrivateKey = loadPrivateKey()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Volatile
    var latestVersion = LatestVersion()

    /** The server's users and their login tokens (Users.kt). */
    val users = Users()

    /** The book catalogue, from the seed data file (Catalogue.kt). */
    val catalogue = Catalogue.load()

    /** Goods, orders, points ledgers, ad tasks and redeem codes (MarketApi.kt). */
    val market by lazy { MarketState() }

    val port: Int get() = server?.address?.port ?: requestedPort

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Devices that have completed a handshake. */
    val deviceIds: Set<String> get() = keys.keys.toSet()

    /** Drops every session key, as a restart of the real server does: each device must handshake again. */
    fun forgetKeys() = keys.clear()

    init {
        handle("check_version.php") { params, _ -> checkVersion(params) }
        // each area's endpoints, in a file of its own beside this one
        installAccountApi()
        installHomeApi()
        installBookshelfApi()
        installReaderApi()
        installTtsApi()
        installImApi()
        installImContactsApi()
        installBbsApi()
        installMarketApi()
    }

    /** The backup-domain API (BACKUP_PATH, plain JSON sealed with the fixed secret): request body in, answer out (HomeApi.kt). */
    var backupApi: ((String) -> String)? = null

    /** Registers (or replaces) the handler of API_PREFIX + name; params are the decrypted JSON, numbers as Double. */
    fun handle(name: String, handler: EndpointHandler) {
        handlers[name] = handler
    }

    /** Registers a plain GET path outside the envelope (e.g. the speech socket's address, TtsApi.kt). */
    fun handleGet(path: String, handler: (HttpExchange) -> Unit) {
        getHandlers[path] = handler
    }

    /** Registers a plain (unencrypted) GET handler for an exact path, e.g. an ad network's callback. */
    fun handlePlain(path: String, handler: (query: Map<String, String>) -> String) {
        plainHandlers[path] = handler
    }

    /** Registers a raw handler for every path under [prefix], any method (e.g. file uploads by PUT and downloads). */
    fun handleRaw(prefix: String, handler: (HttpExchange) -> Unit) {
        rawHandlers[prefix] = handler
    }

    fun start(): StandInServer {
        val pool = Executors.newCachedThreadPool()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        http.createContext("/") { exchange ->
            try {
                dispatch(exchange)
            } finally {
                exchange.close()
            }
        }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val name = path.removePrefix(API_PREFIX)
            when {
                path == "/ping.php" -> reply(exchange, 200, "1")
                exchange.requestMethod == "GET" && getHandlers.containsKey(path) -> getHandlers.getValue(path)(exchange)
                path == BACKUP_PATH && backupApi != null -> reply(exchange, 200, backupApi!!(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                rawHandlers.keys.any { path.startsWith(it) } ->
                    rawHandlers.entries.first { path.startsWith(it.key) }.value(exchange)
                plainHandlers.containsKey(path) -> reply(exchange, 200, plainHandlers.getValue(path)(queryOf(exchange)))
                !path.startsWith(API_PREFIX) || exchange.requestMethod != "POST" -> reply(exchange, 404, "not found")
                name == HANDSHAKE -> handshake(exchange, readJson(exchange))
                else -> call(exchange, name, readJson(exchange))
            }
        } catch (e: Exception) {
            reply(exchange, 500, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun queryOf(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    /** The obfuscated JSON object of the request body, or null. */
    private fun readJson(exchange: HttpExchange): JsonObject? {
        val decoded = obfuscateDecode(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) ?: return null
        return try {
            JsonParser.parseString(decoded).takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            null
        }
    }

    /** A field as the text the client wrote, numbers included (so "t" rebuilds the signed string exactly). */
    private fun JsonObject.text(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun handshake(exchange: HttpExchange, body: JsonObject?) {
        val d = body?.text("d")
        val t = body?.text("t")
        val k = body?.text("k")
        val s = body?.text("s")
        val key = k?.let { rsaDecrypt(it) }?.takeIf { it.size == 32 }
        if (d.isNullOrEmpty() || t == null || key == null || s == null) {
            reply(exchange, 400, "bad handshake")
            return
        }
        val signature = rsaDecrypt(s)?.toString(Charsets.UTF_8)
        if (signature != sha256Hex("$d|$t|$k")) {
            reply(exchange, 200, seal(key, fail(403, "signature mismatch")))
            return
        }
        keys[d] = key
        val expireAt = System.currentTimeMillis() / 1000 + KEY_LIFETIME_SECONDS
        reply(exchange, 200, seal(key, ok(mapOf("v" to expireAt))))
    }

    private fun call(exchange: HttpExchange, name: String, body: JsonObject?) {
        val d = body?.text("d")
        val key = d?.let { keys[it] }
        if (body == null || d == null || key == null) {
            reply(exchange, 401, "unknown device")
            return
        }
        val aad = "${body.text("t")}|${body.text("n")}|$d".toByteArray(Charsets.UTF_8)
        val params = try {
            val encrypted = decode(body.text("c")) + decode(body.text("tag"))
            val plain = aesGcm(Cipher.DECRYPT_MODE, key, decode(body.text("iv")), aad, encrypted)
            gson.fromJson<Map<String, Any?>>(plain.toString(Charsets.UTF_8), object : TypeToken<Map<String, Any?>>() {}.type)
        } catch (_: Exception) {
            null
        }
        val answer = when {
            params == null -> fail(401, "decrypt failed, handshake again")
            else -> handlers[name]?.let { handler ->
                try {
                    handler(params, d)
                } catch (e: Exception) {
                    fail(500, "${e.javaClass.simpleName}: ${e.message}")
                }
            } ?: fail(404, "unknown endpoint")
        }
        reply(exchange, 200, seal(key, answer))
    }

    private fun checkVersion(params: Map<String, Any?>): Map<String, Any?> {
        val latest = latestVersion
        val clientCode = (params["version_code"] as? Number)?.toInt()
            ?: (params["version_code"] as? String)?.toIntOrNull() ?: 0
        val needUpgrade = latest.versionCode > clientCode
        return ok(mapOf(
            "need_upgrade" to if (needUpgrade) 1 else 0,
            "upgrade_type" to if (latest.forced) 2 else 1,
            "popup_title" to "发现新版本 ${latest.versionName}",
            "popup_content" to latest.content,
            "guide_text" to "",
            "show_guide" to 0,
            "update_button_text" to "立即更新",
            "show_later_button" to if (latest.forced) 0 else 1,
            "later_button_text" to "稍后再说",
            "target_version_name" to latest.versionName,
            "target_version_code" to latest.versionCode,
            "target_build_code" to latest.buildCode,
            "upgrade_url" to latest.upgradeUrl,
            "package_size" to latest.packageSize,
            "package_md5" to "",
            "package_sha256" to latest.packageSha256
        ))
    }

    /** The obfuscated {iv, c, tag} envelope of the answer, AES-GCM under key without AAD. */
    private fun seal(key: ByteArray, answer: Map<String, Any?>): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val encrypted = aesGcm(Cipher.ENCRYPT_MODE, key, iv, ByteArray(0), gson.toJson(answer).toByteArray(Charsets.UTF_8))
        val encoder = Base64.getEncoder()
        return obfuscateEncode(gson.toJson(mapOf(
            "iv" to encoder.encodeToString(iv),
            "c" to encoder.encodeToString(encrypted.copyOfRange(0, encrypted.size - GCM_TAG_LEN)),
            "tag" to encoder.encodeToString(encrypted.copyOfRange(encrypted.size - GCM_TAG_LEN, encrypted.size))
        )))
    }

    /** javax.crypto's GCM works on ciphertext || tag. */
    private fun aesGcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_LEN * 8, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        return cipher.doFinal(input)
    }

    private fun decode(base64: String?): ByteArray = Base64.getMimeDecoder().decode(base64 ?: "")

    private fun rsaDecrypt(base64: String): ByteArray? = try {
        val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey, oaep)
        cipher.doFinal(decode(base64))
    } catch (_: GeneralSecurityException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun loadPrivateKey(): PrivateKey {
        val der = Base64.getMimeDecoder().decode(
            SERVER_PRIVATE_KEY.lines().filterNot { it.startsWith("-----") }.joinToString("")
        )
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

/** Starts the server on args[0] (default 0, any free port) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toIntOrNull() ?: 0).start()
    println(server.baseUrl)
}

/** The private half of the RSA key whose public half is built into hutao_crypto.c (PKCS#8 PEM). */
private val SERVER_PRIVATE_KEY = """
    -----BEGIN PRIVATE KEY-----
    MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDnSa9wZt7IfSaE
    Xn5QhNSL4xrqT9LpMf+YDsSCtAUDGDpc2dzidf1FoAJ+n9AA0cbLQwaDNSimFgvg
    G4ALkxzp8fgHeso1NC7388+yobshGUfTpyPrdCOQPIQSE2kvUQgIk7PU5dbD6oFW
    7eMDaocm4rHH7qU4NDgHBY0fjODkt66vodzAKXpKO6JPkm/UNCfpgYjeGJcNf5xY
    cZKuT+BARkooGYTcwuxU/Pn2rTe7mMCsqde+T3AsKHsBBZR9KjtJ5rr8lGvlc92J
    xCxAumdXGoeUnlyeYyyeSViHV7t7+BhdjKU+gN0SxRVoYp2UUE83+PZV2/y4Fu45
    Wkkg5OvJAgMBAAECggEAQOhU695ytyEoJg2+tSoR3BAoBYnRTtBRQoMicuvCXFP4
    TQZ3Dra+FUQKby66WQCGIZT1xuysM7AMNSCClrz6aE0XpkG3babvZ3Zs21y3/1nw
    5l0Jn5JASMIy7j+0TSsYbg/FcAHwe5rcIWExTEwhEbCc49b9VwCQmKfeKvSGSKkb
    MXNS7ePMjsJYXtgQujKmlr2T4tEnFyHEowXSeDapBeRgUL5ZEq5E0wrm1qY/SLWu
    /c2oowrXlBrEMc8zNmYy/88aa6eTc0IzgRGqZgcECx03zvjgbdB0qVTTgMk+0dy7
    tMDD79BhxwkFNL/8hYHd0WjkZNreIO8qSqn8Vr3pYQKBgQDzfjnRdqNdgOVeXSMD
    mk1y3oJw/VEUVC0WE848M2/nTfWwoNsr+QoQKOMWDBy+Ca80J9u8cGqyG1WeqkVJ
    MWhvvAyx4tCbH4L8HqZbcL3d3L7VelaIt1x8cXche2oPDWsN8/asvzkjq61C4tmr
    zZfya4UEAvhYFsVCzhyQ1bG3+wKBgQDzKvf2VgNZqSvaJTS+7gXgAXk18BNtOpdJ
    vKRf+OkWDr75qnMaaASyuxT2752kzZHrHr3Cb1y+hpotkAzyP0QO80PKJd/jjWgL
    k1qtaBMc4R6FudbspBc+ywhgZEbC4cBofB6XRzWptcfP4VQlQZCQMrFVIALkRWEa
    TQFE7BLMCwKBgQCKeZO6KwVXTNGk68TY7Kz1EdQPHBE7RW/qqVLVa89NNUnvrFtY
    06XEcOxMgpDqBqnsOGq/7RLQvbjgpicHLCEfwktZ8wr93VrptSiYwjJIdZzV3WBP
    GjBv2TuOABjd/JyQb9kufwWo4p6Ddm2iRicOx9T65hGET1bZ2kvmlpEedwKBgQCm
    YZ4sdQnxzWjt6EtA4MgwT5HKMCx6rn5Zu7OU31FNAGX3moMLbGTajlt34tgwrV/M
    Ssp4QY5p5tuTlV7mWheNSzH1HRkmL9kjIn4G7JE3T2l9An1miZhGJNHkcnhgW+s1
    Esgzpku3hWPkfz7+BvCNWcIwhqiz3CzmvA3EROtPpQKBgQCR1EpB1vN6o1PraA5m
    h+6/foR2QlJfrVGTi8MMiyUBkhWJR2GaBNm8YdhcwkGnpfJZRtJYxXxqOULgJoSM
    HW48MU1mIOt8WczcWQO0KV8pslOUrxWFcVcfYy3VPk7Yp4GmfPMgy28f+23F5JqS
    weRpct7yLoWuPW9xdorYJe73hg==
    -----END PRIVATE KEY-----
""".trimIndent()
