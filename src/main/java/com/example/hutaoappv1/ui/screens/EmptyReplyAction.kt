/*
 * A no-argument action that does nothing when invoked.
 */
package com.example.hutaoappv1.ui.screens

private object EmptyReplyAction : () -> Unit {
    override fun invoke() = Unit
}
