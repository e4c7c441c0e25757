/*
 * One shared action that does nothing when called and returns Unit.
 */
package com.example.hutaoappv1.ui.screens

internal data object BookshelfSearchNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
