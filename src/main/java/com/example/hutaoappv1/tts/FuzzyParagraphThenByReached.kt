package com.example.hutaoappv1.tts

import java.util.Comparator

// Descending: paragraphs at or after the last located one come first.
private class FuzzyParagraphThenByReached<T : Pair<Int, Double>>(
    private val base: Comparator<T>,
) : Comparator<T> {
    /**
     * Swapped arguments make this descending: true (at or after the located index) ranks first.
     * With -1 every index qualifies, so all tie.
     */
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        if (baseResult != 0) return baseResult
        return compareValues(
            o2.first >= ReaderTtsController.lastLocatedParagraphDPIndex,
            o1.first >= ReaderTtsController.lastLocatedParagraphDPIndex,
        )
    }
}
