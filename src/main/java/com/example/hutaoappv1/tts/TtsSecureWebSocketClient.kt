/*
 * Runs an encrypted text-to-speech control channel over an OkHttp WebSocket and reports every
 * outcome through the onEvent callback. When the socket opens, connect sends a client hello. A
 * text frame that parses as a server hello yields session keys, and an encrypted auth message goes
 * out next. Later text frames are decrypted in strict sequence as control payloads, while binary
 * frames pass straight through as audio. Keys, hello material and both counters are shared state
 * that connect and close reset, so sendStart and sendCancel succeed only after keys are derived.
 */
package com.example.hutaoappv1.tts

import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

internal class TtsSecureWebSocketClient(
    private val onEvent: (TtsSocketEvent) -> Unit
) {
    private var client: OkHttpClient = OkHttpClient.Builder().build()
    private var webSocket: WebSocket? = null
    private var helloMaterial: TtsClientHelloMaterial? = null
    private var sessionKeys: TtsSessionKeys? = null
    /**
     * Envelope counters: sendSeq is bumped before encrypting, so the first message after key
     * derivation carries 1, and recvSeq holds the last accepted incoming number.
     */
    private var sendSeq: Long = 0L
    private var recvSeq: Long = 0L
    /**
     * Kept from connect so handleServerHello can put them into the auth message once keys exist.
     */
    private var authToken: String = ""
    private var deviceId: String = ""
    private var clientVersion: String = ""

    fun connect(
        endpointUrl: String,
        token: String,
        deviceId: String,
        clientVersion: String,
        connectTimeoutSec: Int = 5,
        timeoutSec: Int = 60,
    ) {
        // Drops any earlier socket and state first, so each connect starts a fresh handshake with
        // both counters at zero.
        close()
        authToken = token
        this.deviceId = deviceId
        this.clientVersion = clientVersion
        sendSeq = 0L
        recvSeq = 0L
        sessionKeys = null
        val createdHello = TtsCrypto.createClientHelloMaterial()
        helloMaterial = createdHello
        // Without hello material no socket is opened; the only result is a Failure event.
        if (createdHello == null) {
            TtsDebugLog.e("create client hello material failed")
            onEvent(TtsSocketEvent.Failure("初始化听书加密失败"))
            return
        }
        // Timeouts are in seconds, and read and write share timeoutSec.
        client = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSec.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .build()

        val request = Request.Builder().url(endpointUrl).build()
        TtsDebugLog.d(
            "connect endpoint=$endpointUrl tokenLen=${token.length} deviceIdLen=${deviceId.length} clientVersion=$clientVersion connectTimeout=$connectTimeoutSec timeout=$timeoutSec"
        )
        webSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    TtsDebugLog.d("socket opened code=${response.code} protocol=${response.protocol}")
                    onEvent(TtsSocketEvent.Opened)
                    onEvent(TtsSocketEvent.Handshaking)
                    // Sends the hello captured for this connection; the server's answer comes back
                    // through handleTextFrame.
                    webSocket.send(TtsCrypto.buildClientHello(createdHello, clientVersion))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    TtsDebugLog.d("recv text len=${text.length} snippet=${TtsDebugLog.safeSnippet(text)}")
                    handleTextFrame(text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    TtsDebugLog.audio("recv binary bytes=${bytes.size}")
                    // Binary frames are not decrypted; they are emitted directly as audio bytes.
                    onEvent(TtsSocketEvent.Audio(bytes.toByteArray()))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    TtsDebugLog.d("socket closed code=$code reason=$reason")
                    // Callbacks from an older socket are dropped only while a newer socket is
                    // current; with no current socket the event still goes out.
                    if (isSupersededSocket(webSocket)) return
                    onEvent(TtsSocketEvent.Closed(code, reason))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    TtsDebugLog.e("socket failure code=${response?.code} message=${t.message}", t)
                    if (isSupersededSocket(webSocket)) return
                    onEvent(TtsSocketEvent.Failure(t.message ?: "听书连接失败"))
                }
            }
        )
    }

    fun sendStart(
        reqId: String,
        text: String,
        voice: String,
        speechRate: Int,
        pitch: Int,
    ): Boolean {
        val payload = mapOf(
            "type" to "start",
            "req_id" to reqId,
            "text" to text,
            "voice" to voice,
            "speech_rate" to speechRate,
            "pitch" to pitch,
            "trace_id" to "trace_${System.currentTimeMillis()}",
        )
        // Returns false until session keys exist or when no socket is held.
        return sendEncrypted(payload)
    }

    fun sendCancel(reqId: String): Boolean {
        // A blank id sends nothing and reports false.
        if (reqId.isBlank()) return false
        return sendEncrypted(
            mapOf(
                "type" to "cancel",
                "req_id" to reqId,
            )
        )
    }

    fun close(sendCancel: Boolean = false, activeReqId: String = "") {
        TtsDebugLog.d("close socket sendCancel=$sendCancel activeReqId=${activeReqId}")
        // The cancel must be sent before the socket and keys are cleared below, because
        // sendEncrypted needs both.
        if (sendCancel && activeReqId.isNotBlank()) {
            sendCancel(activeReqId)
        }
        // Normal closure code; the onClosed callback for this socket can arrive after the field is
        // nulled.
        webSocket?.close(1000, "client_close")
        webSocket = null
        sessionKeys = null
        helloMaterial = null
        sendSeq = 0L
        recvSeq = 0L
    }

    /**
     * True only when a current socket exists and is a different instance from the one reporting.
     */
    private fun isSupersededSocket(socket: WebSocket): Boolean {
        val current = webSocket
        return current != null && current !== socket
    }

    private fun handleTextFrame(text: String) {
        // Each text frame is first tried as a server hello; only frames that don't parse as one
        // are treated as encrypted envelopes.
        val serverHello = TtsCrypto.parseServerHello(text)
        if (serverHello != null) {
            handleServerHello(serverHello)
            return
        }
        val currentSessionKeys = sessionKeys
        if (currentSessionKeys == null) {
            onEvent(TtsSocketEvent.Failure("听书控制帧早于握手完成"))
            return
        }
        // Frames must arrive in order: with recvSeq at 4, only an envelope numbered 5 is accepted,
        // and recvSeq advances only on success, so a failed frame leaves the expected number
        // unchanged.
        val expectedSeq = recvSeq + 1L
        val decrypted = TtsCrypto.decryptEnvelopeDetailed(currentSessionKeys, text, expectedSeq)
        val payload = decrypted.payload
        if (payload == null) {
            TtsDebugLog.e("decrypt control failed: ${decrypted.error}")
            onEvent(TtsSocketEvent.Failure("听书控制帧解密失败：${decrypted.error ?: "unknown"}"))
            return
        }
        recvSeq = expectedSeq
        TtsDebugLog.d("handle payload type=${payload["type"]} recvSeq=$recvSeq")
        // auth_ok and auth_fail map to their own events; any other payload, including one with no
        // string type, is passed on as Control.
        when (payload["type"] as? String) {
            "auth_ok" -> onEvent(TtsSocketEvent.Authenticated)
            "auth_fail" -> onEvent(TtsSocketEvent.Failure(payload["message"] as? String ?: "听书鉴权失败"))
            else -> onEvent(TtsSocketEvent.Control(payload))
        }
    }

    private fun handleServerHello(serverHello: JsonObject) {
        val material = helloMaterial
        if (material == null) {
            onEvent(TtsSocketEvent.Failure("听书握手状态异常"))
            return
        }
        // Combines this client's hello material with the server hello; a null result ends the
        // handshake with a Failure event.
        val derivedSessionKeys = TtsCrypto.deriveSessionKeys(material, serverHello)
        if (derivedSessionKeys == null) {
            TtsDebugLog.e("derive session keys failed")
            onEvent(TtsSocketEvent.Failure("听书密钥派生失败"))
            return
        }
        sessionKeys = derivedSessionKeys
        // Authing is emitted before the auth message is sent, the send result is ignored, and the
        // server's reply arrives later as an auth_ok or auth_fail envelope.
        onEvent(TtsSocketEvent.Authing)
        sendEncrypted(
            mapOf(
                "type" to "auth",
                "token" to authToken,
                "device_id" to deviceId,
                "client_ts" to (System.currentTimeMillis() / 1000),
                "client_version" to clientVersion,
                "platform" to "android",
            )
        )
    }

    private fun sendEncrypted(payload: Map<String, Any?>): Boolean {
        val currentKeys = sessionKeys ?: return false
        val socket = webSocket ?: return false
        // Incremented before encryption, so each message carries the next number and a failed send
        // still uses one up.
        sendSeq += 1L
        val message = TtsCrypto.encryptPayload(currentKeys, payload, sendSeq)
        val result = socket.send(message)
        TtsDebugLog.d("send encrypted result=$result type=${payload["type"]} seq=$sendSeq")
        return result
    }
}
