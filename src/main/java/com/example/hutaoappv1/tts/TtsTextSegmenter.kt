/*
 * Turns raw chapter text into segments for speech. cleanText normalizes line breaks and invisible
 * characters and rejoins wrapped lines so each paragraph sits on one line. splitChapterText splits
 * that result on newlines and packs consecutive paragraphs, separated by blank lines, into
 * segments of about 300 characters. Each segment is returned with the indexes of its paragraphs,
 * which point into the cleaned paragraph list returned alongside. A start paragraph and a
 * character offset let playback resume mid-chapter.
 */
package com.example.hutaoappv1.tts

private const val TARGET_MAX_CHARS = 300

private const val HARD_MAX_CHARS = 500

object TtsTextSegmenter {

    private val sentenceEndingChars = setOf(
        '。',
        '！',
        '？',
        '；',
        '…',
        '.',
        '!',
        '?',
        ';',
        '”',
        '’',
        '」',
        '』',
        '）',
        ')',
        '】',
        ']',
    )

    fun splitChapterText(
        article: ReaderTtsArticle,
        startParagraphDPIndex: Int? = null,
        trimStartCharsInFirstParagraph: Int = 0,
    ): TtsSegmentationResult {
        val cleaned = cleanText(article.articleContent)
        val paragraphs = cleaned.split("\n").map { it.trim() }
        // A negative start becomes 0, and a start past the last paragraph yields no segments.
        val startIndex = (startParagraphDPIndex ?: 0).coerceAtLeast(0)
        val firstParagraphTrimStart = trimStartCharsInFirstParagraph.coerceAtLeast(0)

        val segments = mutableListOf<String>()
        val segmentParagraphIndexes = mutableListOf<List<Int>>()

        var current = buildString {
            // The title is spoken only when reading from the very beginning and has no paragraph
            // index. If the first paragraph would overflow the target, the title is flushed alone
            // with an empty index list.
            if (startIndex == 0 && article.articleTitle.isNotBlank() && firstParagraphTrimStart == 0) {
                append(article.articleTitle.trim())
                append("\n\n")
            }
        }
        var currentIndexes = mutableListOf<Int>()

        // Blank text is dropped, and a segment and its index list are only ever added together, so
        // both lists stay the same length.
        fun flushCurrent() {
            val text = current.trim()
            if (text.isNotBlank()) {
                segments += text
                segmentParagraphIndexes += currentIndexes.toList()
            }
            current = ""
            currentIndexes = mutableListOf()
        }

        paragraphs.forEachIndexed { paragraphIndex, originalParagraph ->
            val paragraph = originalParagraph.trim()
            if (paragraph.isBlank() || paragraphIndex < startIndex) return@forEachIndexed
            val paragraphToUse = if (paragraphIndex == startIndex && firstParagraphTrimStart > 0) {
                // If the offset is at or past the paragraph length, the paragraph becomes empty
                // and is skipped below.
                paragraph.drop(firstParagraphTrimStart.coerceAtMost(paragraph.length)).trimStart()
            } else {
                paragraph
            }
            if (paragraphToUse.isBlank()) return@forEachIndexed

            val candidate = if (current.isBlank()) paragraphToUse else "${current.trimEnd()}\n\n$paragraphToUse"
            // For example, 250 buffered characters plus a 100-character paragraph give a
            // 352-character candidate, so the buffer is flushed and the paragraph starts a new
            // one.
            if (candidate.length > TARGET_MAX_CHARS && current.isNotBlank()) {
                flushCurrent()
                if (paragraphToUse.length > HARD_MAX_CHARS) {
                    appendHardChunks(paragraphToUse, paragraphIndex, segments, segmentParagraphIndexes)
                } else {
                    current = paragraphToUse
                    currentIndexes += paragraphIndex
                }
            } else if (candidate.length > HARD_MAX_CHARS) {
                flushCurrent()
                appendHardChunks(paragraphToUse, paragraphIndex, segments, segmentParagraphIndexes)
            } else {
                current = candidate
                currentIndexes += paragraphIndex
            }
        }

        flushCurrent()
        return TtsSegmentationResult(segments, segmentParagraphIndexes, paragraphs)
    }

    fun cleanText(fullText: String): String {
        val normalized = fullText
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace('\u2028', '\n')
            .replace('\u2029', '\n')
            .replace('\u00A0', ' ')
        val paragraphs = mutableListOf<String>()
        val paragraphBuilder = StringBuilder()
        fun flushParagraph() {
            val value = paragraphBuilder.toString().trim()
            if (value.isNotEmpty()) {
                paragraphs += value
            }
            paragraphBuilder.clear()
        }

        // A blank line ends the paragraph, and a line starting with whitespace or an ideographic
        // space starts a new one.
        normalized.lines().forEach { line ->
            val hasExplicitIndent = line.firstOrNull()?.let { first ->
                first == '　' || first.isWhitespace()
            } == true
            val trimmed = line.trim()
            if (trimmed.isEmpty()) {
                flushParagraph()
                return@forEach
            }
            if (paragraphBuilder.isEmpty()) {
                paragraphBuilder.append(trimmed)
                return@forEach
            }
            val previousLastChar = paragraphBuilder.last()
            val shouldMergeSoftLineBreak = shouldMergeSoftLineBreak(
                previousLastChar = previousLastChar,
                nextLineHasExplicitIndent = hasExplicitIndent,
                nextLine = trimmed,
            )
            // The line is appended with no separator unless the previous text ends in a
            // sentence-ending or closing mark, so "abc" then "def" becomes "abcdef", while "abc。"
            // then "def" stays as two paragraphs.
            if (shouldMergeSoftLineBreak) {
                paragraphBuilder.append(trimmed)
            } else {
                flushParagraph()
                paragraphBuilder.append(trimmed)
            }
        }
        flushParagraph()
        // Writing one paragraph per line lets splitChapterText number paragraphs by splitting on
        // newlines.
        return paragraphs.joinToString("\n").trim()
    }

    private fun shouldMergeSoftLineBreak(
        previousLastChar: Char,
        nextLineHasExplicitIndent: Boolean,
        nextLine: String,
    ): Boolean {
        if (nextLine.isBlank()) return false
        if (nextLineHasExplicitIndent) return false
        return previousLastChar !in sentenceEndingChars
    }

    private fun appendHardChunks(
        paragraph: String,
        dpIndex: Int,
        segments: MutableList<String>,
        segmentParagraphIndexes: MutableList<List<Int>>,
    ) {
        var start = 0
        while (start < paragraph.length) {
            // Slices ignore word and sentence boundaries, so 650 characters become 0–300, 300–600
            // and 600–650, and every slice carries the same paragraph index.
            val end = (start + TARGET_MAX_CHARS).coerceAtMost(paragraph.length)
            val chunk = paragraph.substring(start, end).trim()
            if (chunk.isNotBlank()) {
                segments += chunk
                segmentParagraphIndexes += listOf(dpIndex)
            }
            start = end
        }
    }
}
