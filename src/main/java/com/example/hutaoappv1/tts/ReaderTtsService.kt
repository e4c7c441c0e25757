/*
 * Orders audio items and reads typed fields out of Gson JSON objects, where each reader returns
 * the caller's default when a field is missing or cannot be read as the wanted type.
 */
package com.example.hutaoappv1.tts

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Premium items come first, ordered by the digits in their serial text, and non-premium items
 * follow by speaker name, with tsID breaking any remaining tie.
 */
internal val zhAudioComparator =
    compareBy<ZhAudioItem>(
        { if (it.isPremium) 0 else 1 },
        { if (it.isPremium) parseSerialSortKey(it.serialNumberText) else Int.MAX_VALUE },
        { if (it.isPremium) "" else it.speakerName },
        { it.tsID },
    )

/**
 * Only digit characters are kept, so "A-07" gives 7, while text with no digits or too many digits
 * for an Int gives Int.MAX_VALUE and sorts last.
 */
private fun parseSerialSortKey(value: String?): Int =
    value
        .orEmpty()
        .filter { it.isDigit() }
        .toIntOrNull()
        ?: Int.MAX_VALUE

internal fun JsonElement.asJsonObjectOrNull(): JsonObject? =
    try {
        if (isJsonObject) asJsonObject else null
    } catch (e: Exception) {
        null
    }

internal fun JsonObject.string(name: String, default: String = ""): String =
    get(name).asStringOrNull() ?: default

internal fun JsonObject.int(name: String, default: Int = 0): Int =
    get(name)?.let { element ->
        runCatching { element.asInt }.getOrNull()
    } ?: default

internal fun JsonObject.long(name: String, default: Long = 0L): Long =
    get(name)?.let { element ->
        runCatching { element.asLong }.getOrNull()
    } ?: default

// Accepts JSON booleans, non-zero numbers, and the strings "1" / "true" (any case).
internal fun JsonObject.bool(name: String, default: Boolean = false): Boolean =
    get(name)?.let { element ->
        runCatching {
            when {
                // A JSON null gives the caller's default rather than false.
                element.isJsonNull -> default
                element.asJsonPrimitive.isBoolean -> element.asBoolean
                // A number is read as an Int first, so 0.5 becomes 0 and gives false.
                element.asJsonPrimitive.isNumber -> element.asInt != 0
                else -> element.asString == "1" || element.asString.equals("true", ignoreCase = true)
            }
        }.getOrNull()
    } ?: default
