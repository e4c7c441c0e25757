/*
 * A shared no-op action, and invoking it has no effect.
 */
package com.example.hutaoappv1.ui.screens

private object EmptyReportAction : () -> Unit {
    override fun invoke() = Unit
}
