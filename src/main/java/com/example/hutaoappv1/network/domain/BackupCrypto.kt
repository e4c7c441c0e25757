/*
 * Seals request JSON for the backup API into a one-field body and opens the data field of its
 * replies. Both directions take the same key from key(), so the byte order joined in encryptToBody
 * is exactly what decryptData slices apart again.
 */
package com.example.hutaoappv1.network.domain

import android.util.Base64
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.security.CryptoHelper
import com.google.gson.JsonObject
import java.security.MessageDigest

/**
 * 后备 API 的封装：AES-256-GCM（CryptoHelper），密钥为 SHA-256(BACKUP_FIXED_SECRET)，
 * 密文布局 iv(12) | ciphertext | tag(16)，Base64 编码；GCM 标签即验签。
 */
object BackupCrypto {

    private const val IV_LEN = 12
    private const val TAG_LEN = 16

    /**
     * Recomputed on every call; a SHA-256 digest is always 32 bytes, which is the AES-256 key
     * size.
     */
    private fun key(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(AppConfig.BACKUP_FIXED_SECRET.toByteArray(Charsets.UTF_8))

    /** 请求体 {"data": Base64(iv|密文|tag)}；加密失败时抛出，由调用方的 catch 处理 */
    fun encryptToBody(json: String): String {
        val parts = CryptoHelper.aesGcmEncrypt(json.toByteArray(Charsets.UTF_8), key())
            ?: throw IllegalStateException("AES-GCM encryption failed")
        val sealed = parts.iv + parts.ciphertext + parts.tag
        return JsonObject().apply { addProperty("data", Base64.encodeToString(sealed, Base64.NO_WRAP)) }.toString()
    }

    /** 解密并验证应答中的 data；密文损坏或标签不符返回 null */
    fun decryptData(b64: String): String? = try {
        val sealed = Base64.decode(b64, Base64.DEFAULT)
        // Needs at least 28 bytes (12 iv plus 16 tag). Exactly 28 leaves an empty ciphertext
        // slice, and shorter input returns null without decrypting.
        if (sealed.size < IV_LEN + TAG_LEN) {
            null
        } else {
            CryptoHelper.aesGcmDecrypt(
                ciphertext = sealed.copyOfRange(IV_LEN, sealed.size - TAG_LEN),
                key = key(),
                iv = sealed.copyOfRange(0, IV_LEN),
                tag = sealed.copyOfRange(sealed.size - TAG_LEN, sealed.size)
            )?.toString(Charsets.UTF_8)
        }
    } catch (_: Exception) {
        null
    }
}
