/*
 * A second click handler that does nothing, for slots that require a callback.
 */
package com.example.hutaoappv1.ui.screens

private object ReplyNoOpAltAction : Function0<Unit> {
    override fun invoke() {
    }
}
