package com.example.hutaoappv1.tts

/**
 * Keeps a private key, a public key and a client random, each as raw bytes.
 */
data class TtsClientHelloMaterial(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
    val clientRandom: ByteArray,
)
