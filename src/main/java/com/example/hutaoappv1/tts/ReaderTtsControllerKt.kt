/*
 * Normalizes text for matching: one form drops whitespace, including the full-width space, but
 * keeps case and punctuation; the other is looser.
 */
@file:JvmName("ReaderTtsControllerKt")

package com.example.hutaoappv1.tts

internal fun String.compactForMatch(): String =
    buildString(length) {
        this@compactForMatch.forEach { char ->
            if (!char.isWhitespace() && char != '　') {
                append(char)
            }
        }
    }.trim()

/**
 * Keeps only letters and digits, lowercased, so "Hi, 你好!" becomes "hi你好".
 */
internal fun String.looseForHighlightMatch(): String =
    buildString(length) {
        this@looseForHighlightMatch.forEach { char ->
            if (char.isLetterOrDigit()) {
                append(char.lowercaseChar())
            }
        }
    }
