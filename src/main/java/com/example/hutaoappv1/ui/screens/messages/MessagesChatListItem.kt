/*
 * Sealed chat list row type; each row supplies its own stable key.
 */
package com.example.hutaoappv1.ui.screens.messages

internal sealed interface MessagesChatListItem {
    val stableId: String
}
