/*
 * Wraps calls into the hutao_crypto library through NativeBridge, which must already be loaded via
 * ensureLoaded. Most methods pass their arguments straight through and return the native result.
 * The key-pair and AES-GCM encryption paths split one flat native byte array into typed parts.
 * Nullable results come back null whenever the native call returns null.
 */
package com.example.hutaoappv1.security

import android.util.Base64
import java.security.SecureRandom
import kotlin.math.min

object CryptoHelper {

    /**
     * Because the fields are arrays, the generated equals and hashCode compare array references,
     * not contents.
     */
    data class X25519KeyPair(
        val privateKey: ByteArray,
        val publicKey: ByteArray
    )

    data class AesGcmParts(
        val iv: ByteArray,
        val ciphertext: ByteArray,
        val tag: ByteArray
    )

    private const val AES_GCM_IV_LEN = 12
    private const val AES_GCM_TAG_LEN = 16

    // 生成 AES 密钥
    fun generateAesKey(): ByteArray? = NativeBridge.a()

    fun randomBytes(length: Int): ByteArray? = NativeBridge.n(length)

    // 生成 X25519 密钥对（前 32 字节为私钥，后 32 字节为公钥）
    fun generateX25519KeyPair(): X25519KeyPair? {
        val bytes = NativeBridge.o() ?: return null
        // Any length other than 64 returns null instead of being split at the wrong offsets.
        if (bytes.size != 64) return null
        return X25519KeyPair(
            privateKey = bytes.copyOfRange(0, 32),
            publicKey = bytes.copyOfRange(32, 64)
        )
    }

    fun x25519SharedSecret(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray? {
        return NativeBridge.p(privateKey, peerPublicKey)
    }

    // RSA 加密
    fun rsaEncrypt(data: ByteArray): ByteArray? = NativeBridge.b(data)

    //RSA 加密后返回对应的 Base64 字符串
    fun rsaEncryptToBase64(data: ByteArray): String? {
        val encrypted = rsaEncrypt(data) ?: return null
        // NO_WRAP keeps the Base64 text on one line with no inserted line breaks.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    // 对输入字符串做 SHA-256 哈希
    fun sha256Hex(input: String): String? {
        return NativeBridge.e(input)
    }

    // AES-GCM 加密，本地结果布局为 iv | ciphertext | tag
    fun aesGcmEncrypt(
        plaintext: ByteArray,
        key: ByteArray,
        aad: ByteArray = byteArrayOf()
    ): AesGcmParts? {
        val payload = NativeBridge.c(plaintext, key, aad) ?: return null
        // A payload shorter than 28 bytes cannot hold both IV and tag, so the method returns null.
        // Exactly 28 bytes gives an empty ciphertext. For example, 40 bytes split into iv 0–11,
        // ciphertext 12–23 and tag 24–39.
        if (payload.size < AES_GCM_IV_LEN + AES_GCM_TAG_LEN) return null
        val iv = payload.copyOfRange(0, AES_GCM_IV_LEN)
        val ciphertext = payload.copyOfRange(AES_GCM_IV_LEN, payload.size - AES_GCM_TAG_LEN)
        val tag = payload.copyOfRange(payload.size - AES_GCM_TAG_LEN, payload.size)
        return AesGcmParts(iv = iv, ciphertext = ciphertext, tag = tag)
    }

    // AES-GCM 解密
    fun aesGcmDecrypt(
        ciphertext: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        tag: ByteArray,
        aad: ByteArray = byteArrayOf()
    ): ByteArray? {
        return NativeBridge.d(ciphertext, key, iv, tag, aad)
    }

    // 生成随机 nonce（十六进制字符串）
    fun generateNonce(length: Int = 16): String {
        // Each byte becomes two hex characters, so length 16 gives 8 bytes and 16 characters. An
        // odd length such as 15 rounds down to 7 bytes and 14 characters.
        val buffer = ByteArray(length / 2)
        // Copies at most buffer.size bytes from NativeBridge.a(). SecureRandom fills the buffer
        // only when that call returns null.
        NativeBridge.a()?.let { source ->
            System.arraycopy(source, 0, buffer, 0, min(source.size, buffer.size))
        } ?: run {
            SecureRandom().nextBytes(buffer)
        }
        return buffer.joinToString("") { "%02x".format(it) }
    }

    //返回混淆编码后的字符串
    fun obfuscateEncode(json: String): String? =
        NativeBridge.k(json)

    //解码混淆字符串，返回 UTF-8 明文
    fun obfuscateDecode(encoded: String): String? =
        NativeBridge.l(encoded)?.toString(Charsets.UTF_8)

    //key 过期识别
    fun isKeyExpired(keyTimeMs: Long, expireAtMs: Long, refreshIntervalMs: Long): Boolean {
        return NativeBridge.m(keyTimeMs, expireAtMs, refreshIntervalMs)
    }
}
