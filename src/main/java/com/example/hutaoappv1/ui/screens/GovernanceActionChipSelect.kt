/*
 * Zero-argument click callback that passes its stored action to onSelect.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceActionChipSelect(private val onSelect: (String) -> Unit, private val action: String) : () -> Unit {
    override fun invoke() {
        onSelect(action)
    }
}
