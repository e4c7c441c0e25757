/*
 * Orders paragraph indices by one boolean key, with false first.
 */
package com.example.hutaoappv1.tts

import java.util.Comparator

// Paragraphs before the last located one sort after the rest.
private class FuzzyParagraphBeforeLocated<T> : Comparator<T> {
    /**
     * With located index 5, comparing 3 with 7 returns 1; with no located paragraph (below 0), all
     * pairs compare equal.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues(
            (o1 as Int) < ReaderTtsController.lastLocatedParagraphDPIndex &&
                ReaderTtsController.lastLocatedParagraphDPIndex >= 0,
            (o2 as Int) < ReaderTtsController.lastLocatedParagraphDPIndex &&
                ReaderTtsController.lastLocatedParagraphDPIndex >= 0,
        )
}
