/*
 * Uses the base ordering and breaks ties by ascending paragraph index, so 4 sorts before 9.
 */
package com.example.hutaoappv1.tts

import java.util.Comparator

private class FuzzyParagraphThenByIndex<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        if (baseResult != 0) return baseResult
        return compareValues(o1 as Int, o2 as Int)
    }
}
