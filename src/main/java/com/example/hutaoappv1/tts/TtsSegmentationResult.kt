/*
 * Holds speech segments with each segment's source paragraph indexes.
 */
package com.example.hutaoappv1.tts

data class TtsSegmentationResult(
    val segments: List<String>,
    val segmentParagraphIndexes: List<List<Int>>,
    val sourceParagraphs: List<String>,
)
