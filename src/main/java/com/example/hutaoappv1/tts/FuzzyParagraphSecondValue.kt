/*
 * Orders index–value pairs ascending by their Double second component.
 */
package com.example.hutaoappv1.tts

import java.util.Comparator

private class FuzzyParagraphSecondValue<T : Pair<Int, Double>> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(o1.second, o2.second)
}
