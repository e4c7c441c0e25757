/*
 * Zero-argument click callback that passes its stored governance section to onSelect.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceSectionSelect(private val onSelect: (BbsGovernanceSection) -> Unit, private val section: BbsGovernanceSection) : () -> Unit {
    override fun invoke() {
        onSelect(section)
    }
}
