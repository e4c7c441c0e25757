/*
 * Click handler whose invoke does nothing, for slots that require a callback.
 */
package com.example.hutaoappv1.ui.screens

private object ReplyNoOpAction : Function0<Unit> {
    override fun invoke() {
    }
}
