package com.example.hutaoappv1.network.domain

import android.util.Base64
import com.example.hutaoappv1.config.AppConfig
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 后备 API 的封装：AES-256-GCM，密钥为 SHA-256(BACKUP_FIXED_SECRET)，
 * 密文布局 iv(12) | ciphertext | tag(16)，Base64 编码；GCM 标签即验签。
 */
object BackupCrypto {

    private const val IV_LEN = 12
    private const val TAG_BITS = 128

    private fun key(): SecretKeySpec = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(AppConfig.BACKUP_FIXED_SECRET.toByteArray(Charsets.UTF_8)),
        "AES"
    )

    /** 请求体 {"data": Base64(iv|密文|tag)} */
    fun encryptToBody(json: String): String {
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        val sealed = iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        return JsonObject().apply { addProperty("data", Base64.encodeToString(sealed, Base64.NO_WRAP)) }.toString()
    }

    /** 解密并验证应答中的 data；密文损坏或标签不符返回 null */
    fun decryptData(b64: String): String? = try {
        val sealed = Base64.decode(b64, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_LEN))
        String(cipher.doFinal(sealed, IV_LEN, sealed.size - IV_LEN), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }
}
