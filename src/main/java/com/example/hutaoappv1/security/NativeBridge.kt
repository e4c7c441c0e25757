/*
 * Declares the JNI functions of the hutao_crypto native library, which are bound by name. The
 * library must be loaded through ensureLoaded before any external method is called, otherwise the
 * JVM throws UnsatisfiedLinkError.
 */
package com.example.hutaoappv1.security

import android.content.Context

object NativeBridge {

    private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        if (!loaded) {
            System.loadLibrary("hutao_crypto")
            loaded = true
        }
    }

    // 以下方法由 hutao_crypto 本地库按名称实现

    external fun a(): ByteArray?

    external fun n(length: Int): ByteArray?

    external fun o(): ByteArray?

    external fun p(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray?

    external fun b(data: ByteArray): ByteArray?

    external fun c(plaintext: ByteArray, key: ByteArray, aad: ByteArray): ByteArray?

    external fun d(
        ciphertext: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        tag: ByteArray,
        aad: ByteArray
    ): ByteArray?

    external fun e(input: String): String?

    external fun k(json: String): String?

    external fun l(encoded: String): ByteArray?

    external fun m(keyTimeMs: Long, expireAtMs: Long, refreshIntervalMs: Long): Boolean

    external fun f(context: Context): String?

    external fun g(): Boolean

    external fun h(): Boolean

    external fun j(): Boolean

    external fun i(): String?
}
