/*
 * Extensions shared by the home tests. One creates a user on the shared test server and hands its
 * token to UserSession, as a login would. The other waits for text and, on timeout, reports every
 * text the screen shows.
 */
package com.example.hutaoappv1.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession

/** Logs a new stand-in user into the running app, as a login answer would. */
fun AndroidComposeTestRule<*, *>.logInNewUser(name: String) {
    val server = TestServer.server
    // The nanoTime suffix keeps emails distinct across calls with the same name on the shared
    // server.
    val user = server.users.create("$name-${System.nanoTime()}@example.com", "secret1", name)
    val token = server.users.issueToken(user)
    // Only uid, nickname and level go into the profile map given to onLoginSuccess.
    runOnUiThread { UserSession.onLoginSuccess(token, mapOf("uid" to user.uid, "nickname" to user.nickname, "level" to user.level)) }
}

/** Waits until some node shows [text] (network results). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) {
    try {
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        // An empty substring matches every node that has text, so this gathers all visible texts,
        // joined with " | ", into the failure message.
        val shown = onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ") { it.text }
        throw AssertionError("no \"$text\" on screen: $shown", e)
    }
}
