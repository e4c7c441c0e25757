/*
 * Collects one synthesized sentence's audio chunks in a mutable list, together with its request,
 * sequence, text, paragraph range, highlights and purpose.
 */
package com.example.hutaoappv1.tts

data class TtsSentenceAudio(
    val reqID: String,
    val sentenceSeq: Int,
    val sentenceText: String,
    val segmentIndex: Int,
    val paragraphDPRange: IntRange?,
    val paragraphHighlightTexts: Map<Int, String> = emptyMap(),
    val purpose: TtsRequestPurpose,
    val chunks: MutableList<ByteArray> = mutableListOf(),
)
