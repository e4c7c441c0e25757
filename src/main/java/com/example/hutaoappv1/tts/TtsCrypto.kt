/*
 * Builds the speech socket's handshake and frame sealing from X25519, HKDF and AES-GCM, and keeps
 * no session state itself. The caller creates hello material, sends buildClientHello, and feeds
 * incoming text to parseServerHello. It then turns the same material plus the hello into
 * TtsSessionKeys. Those keys, with sequence numbers the caller tracks, drive encryptPayload for
 * outgoing frames and decryptEnvelopeDetailed for incoming ones, which reports the first failed
 * check as an error string.
 */
package com.example.hutaoappv1.tts

import android.util.Base64
import com.example.hutaoappv1.security.CryptoHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The speech socket's encryption. The client hello is clear text
 * {type:"client_hello", v:1, client_pub, client_random, client_version, platform} (Base64 fields);
 * the server answers {type:"server_hello", v:1, session_id, server_pub, server_random}. Both sides
 * take the X25519 shared secret and derive 32-byte keys with HKDF-SHA256 (salt client_random ||
 * server_random, info "tts-c2s" / "tts-s2c"). Every later text frame is a TtsControlEnvelope whose
 * ct is AES-256-GCM ciphertext || tag of the JSON payload, nonce the 12-byte iv, and AAD
 * "session_id|req_id|seq".
 */
internal object TtsCrypto {
    private const val HELLO_VERSION = 1
    private const val RANDOM_LEN = 32
    private const val GCM_IV_LEN = 12
    private const val GCM_TAG_LEN = 16
    private val gson = Gson()

    /**
     * Null when key-pair or random generation fails or the random is not 32 bytes. The material
     * must be kept until the server hello, because deriveSessionKeys needs its private key and
     * client random.
     */
    fun createClientHelloMaterial(): TtsClientHelloMaterial? {
        val pair = CryptoHelper.generateX25519KeyPair() ?: return null
        val random = CryptoHelper.randomBytes(RANDOM_LEN) ?: return null
        if (random.size != RANDOM_LEN) return null
        return TtsClientHelloMaterial(pair.privateKey, pair.publicKey, random)
    }

    fun buildClientHello(material: TtsClientHelloMaterial, clientVersion: String): String =
        gson.toJson(
            mapOf(
                "type" to "client_hello",
                "v" to HELLO_VERSION,
                "client_pub" to b64(material.publicKey),
                "client_random" to b64(material.clientRandom),
                "client_version" to clientVersion,
                "platform" to "android",
            )
        )

    /** Null for any text that is not a server hello (encrypted envelopes included). */
    fun parseServerHello(text: String): JsonObject? {
        // runCatching turns both unparsable text and JSON that is not an object into null.
        val obj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return null
        if (obj.get("type").asStringOrNull() != "server_hello") return null
        return obj
    }

    /**
     * Returns null for a blank or missing session_id, an undecodable server_pub or server_random,
     * a server key that is not 32 bytes, or a failed X25519 agreement.
     */
    fun deriveSessionKeys(material: TtsClientHelloMaterial, serverHello: JsonObject): TtsSessionKeys? {
        val sessionId = serverHello.get("session_id").asStringOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val serverPub = unb64(serverHello.get("server_pub").asStringOrNull()) ?: return null
        val serverRandom = unb64(serverHello.get("server_random").asStringOrNull()) ?: return null
        if (serverPub.size != 32) return null
        val shared = CryptoHelper.x25519SharedSecret(material.privateKey, serverPub) ?: return null
        // The client random comes first in the salt. Both directions share secret and salt and
        // differ only in the info string, which is what makes c2sKey and s2cKey distinct.
        val salt = material.clientRandom + serverRandom
        return TtsSessionKeys(
            sessionId = sessionId,
            c2sKey = hkdf(shared, salt, "tts-c2s"),
            s2cKey = hkdf(shared, salt, "tts-s2c"),
        )
    }

    /**
     * The caller supplies seq. req_id, or an empty string when it is absent or not a String, goes
     * into both the envelope and the AAD; for session s1, req r7 and seq 3 the AAD is s1|r7|3.
     * Returns an empty string when encryption fails.
     */
    fun encryptPayload(keys: TtsSessionKeys, payload: Map<String, Any?>, seq: Long): String {
        val reqId = payload["req_id"] as? String ?: ""
        val plain = gson.toJson(payload).toByteArray(Charsets.UTF_8)
        val parts = CryptoHelper.aesGcmEncrypt(plain, keys.c2sKey, aad(keys.sessionId, reqId, seq))
            ?: return ""
        return gson.toJson(
            TtsControlEnvelope(
                session_id = keys.sessionId,
                req_id = reqId,
                seq = seq,
                ts = System.currentTimeMillis() / 1000,
                nonce = b64(parts.iv),
                ct = b64(parts.ciphertext + parts.tag),
            )
        )
    }

    /**
     * Checks run in this order and the first failure is returned. seq must equal expectedSeq
     * exactly, so a repeated or skipped frame fails before any decryption, for example with
     * seq_mismatch expected=5 got=4.
     */
    fun decryptEnvelopeDetailed(keys: TtsSessionKeys, text: String, expectedSeq: Long): TtsDecryptResult {
        val obj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: return TtsDecryptResult(error = "not_json")
        if (obj.get("frame").asStringOrNull() != "ctrl") return TtsDecryptResult(error = "bad_frame")
        if (obj.get("alg").asStringOrNull() != "A256GCM") return TtsDecryptResult(error = "bad_alg")
        if (obj.get("session_id").asStringOrNull() != keys.sessionId) return TtsDecryptResult(error = "bad_session")
        val seq = runCatching { obj.get("seq").asLong }.getOrNull() ?: return TtsDecryptResult(error = "bad_seq")
        if (seq != expectedSeq) return TtsDecryptResult(error = "seq_mismatch expected=$expectedSeq got=$seq")
        val iv = unb64(obj.get("nonce").asStringOrNull())
        val ct = unb64(obj.get("ct").asStringOrNull())
        // ct must hold at least the 16-byte tag; exactly 16 bytes decrypts to an empty plaintext.
        if (iv == null || iv.size != GCM_IV_LEN || ct == null || ct.size < GCM_TAG_LEN) {
            return TtsDecryptResult(error = "bad_cipher_fields")
        }
        // The req_id and seq read from the envelope are bound into the AAD, so altering either in
        // transit makes the GCM check fail.
        val reqId = obj.get("req_id").asStringOrNull().orEmpty()
        val plain = CryptoHelper.aesGcmDecrypt(
            ciphertext = ct.copyOfRange(0, ct.size - GCM_TAG_LEN),
            key = keys.s2cKey,
            iv = iv,
            tag = ct.copyOfRange(ct.size - GCM_TAG_LEN, ct.size),
            aad = aad(keys.sessionId, reqId, seq),
        ) ?: return TtsDecryptResult(error = "decrypt_failed")
        // Gson reads a Map of Any with numbers as Double, so a payload value 3 arrives as 3.0. A
        // JSON null literal yields null and so bad_payload.
        val payload: Map<String, Any>? = runCatching {
            gson.fromJson<Map<String, Any>>(
                plain.toString(Charsets.UTF_8),
                object : TypeToken<Map<String, Any>>() {}.type,
            )
        }.getOrNull()
        return if (payload == null) TtsDecryptResult(error = "bad_payload") else TtsDecryptResult(payload = payload)
    }

    private fun aad(sessionId: String, reqId: String, seq: Long): ByteArray =
        "$sessionId|$reqId|$seq".toByteArray(Charsets.UTF_8)

    /** HKDF-SHA256 (RFC 5869) with one 32-byte output block. */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val extract = Mac.getInstance("HmacSHA256")
        extract.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = extract.doFinal(ikm)
        // Expand with a single block, T(1) = HMAC(PRK, info || 0x01), whose 32 bytes are the key.
        val expand = Mac.getInstance("HmacSHA256")
        expand.init(SecretKeySpec(prk, "HmacSHA256"))
        return expand.doFinal(info.toByteArray(Charsets.UTF_8) + byteArrayOf(1))
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(text: String?): ByteArray? =
        text?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
}
