package com.example.hutaoappv1.ui.screens

/**
 * Holds the block list after an insert, the new block's id, and which text block gets focus next.
 */
internal data class ComposerInsertResult(
    val blocks: List<EditBlock>,
    val insertedBlockId: String,
    val nextActiveTextBlockId: String
)
