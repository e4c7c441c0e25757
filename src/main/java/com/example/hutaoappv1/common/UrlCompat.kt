/*
 * Turns a raw address into the URLs to try: protocol-relative input gets an https and an http
 * form, and any other input is passed on trimmed.
 */
package com.example.hutaoappv1.common

/**
 * 生成可兼容的 URL 候选列表。
 *
 * 协议相对地址（以 "//" 开头）会展开为 https 与 http 两个候选，其余地址原样保留。
 */
fun buildCompatibleUrlCandidates(rawUrl: String): List<String> {
    val trimmed = rawUrl.trim()
    // Blank input yields a one-item list rather than an empty one.
    if (trimmed.isBlank()) return listOf("")

    val candidates = when {
        trimmed.startsWith("//") -> listOf("https:$trimmed", "http:$trimmed")
        trimmed.startsWith("https://", ignoreCase = true) -> listOf(trimmed)
        trimmed.startsWith("http://", ignoreCase = true) -> listOf(trimmed)
        else -> listOf(trimmed)
    }

    return candidates.distinct()
}

/**
 * 选择首选兼容 URL。
 *
 * 策略：始终返回候选列表的第一个，协议相对地址因此首选 https。
 */
fun toPreferredCompatibleUrl(rawUrl: String): String = buildCompatibleUrlCandidates(rawUrl).firstOrNull() ?: ""
