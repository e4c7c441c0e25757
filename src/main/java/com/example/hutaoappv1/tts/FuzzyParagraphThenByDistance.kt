package com.example.hutaoappv1.tts

import java.util.Comparator
import kotlin.math.abs

// Descending on negated distance: paragraphs closest to the last located one come first.
private class FuzzyParagraphThenByDistance<T : Pair<Int, Double>>(
    private val base: Comparator<T>,
) : Comparator<T> {
    /**
     * Example with located index 10: indices 9 and 13 give distances 1 and 3, so 9 sorts before
     * 13.
     */
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        if (baseResult != 0) return baseResult
        val d1 = abs(o1.first - ReaderTtsController.lastLocatedParagraphDPIndex)
        val d2 = abs(o2.first - ReaderTtsController.lastLocatedParagraphDPIndex)
        return compareValues(-d2, -d1)
    }
}
