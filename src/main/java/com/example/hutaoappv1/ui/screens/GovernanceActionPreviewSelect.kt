/*
 * Zero-argument click callback that passes its stored action to onActionClick.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceActionPreviewSelect(private val onActionClick: (String) -> Unit, private val action: String) : () -> Unit {
    override fun invoke() {
        onActionClick(action)
    }
}
