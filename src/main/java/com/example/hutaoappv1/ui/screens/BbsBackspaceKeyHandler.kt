/*
 * Consumes a Backspace key-down only while the query given at construction is empty, running the
 * callback first; every other event returns false and passes through.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class BbsBackspaceKeyHandler(
	private val query: String,
	private val onBackspaceWhenEmpty: () -> kotlin.Unit
) : Function1<KeyEvent, Boolean> {
	override fun invoke(it: KeyEvent): Boolean {
			// The query is fixed per instance, so a new handler is needed whenever the text
			// changes.
			return if (it.type == KeyEventType.KeyDown && it.key == Key.Backspace && query.isEmpty()) {
					onBackspaceWhenEmpty()
					true
			} else false
	}
}
