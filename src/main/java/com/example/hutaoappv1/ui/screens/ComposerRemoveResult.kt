package com.example.hutaoappv1.ui.screens

/**
 * Pairs the edited block list with the id of the text block to activate next.
 */
internal data class ComposerRemoveResult(
    val blocks: List<EditBlock>,
    val nextActiveTextBlockId: String
)
