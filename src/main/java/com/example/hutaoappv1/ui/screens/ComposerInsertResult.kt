package com.example.hutaoappv1.ui.screens

/**
 * Holds the block list after an insert, the new block's id, and which text block gets focus next.
 */
internal data class ComposerInsertResult(
    val blocks: List<EditBlock>,
    val insertedBlockId: String,
    val nextActiveTextBlockId: String
)

/**
 * Inserts [block] at the cursor of the active text block: the text after the cursor moves into a new
 * text block placed after [block], which becomes the active one. Without an active text block the
 * block goes to the end, followed by an empty text block.
 */
internal fun insertComposerBlockAtCursor(blocks: List<EditBlock>, activeTextBlockId: String, block: EditBlock): ComposerInsertResult {
    val index = blocks.indexOfFirst { it.id == activeTextBlockId && it.type == "text" }
    if (index < 0) {
        val next = EditBlock(type = "text")
        return ComposerInsertResult(blocks + block + next, block.id, next.id)
    }
    val active = blocks[index]
    val cursor = active.selectionStart.coerceIn(0, active.text.length)
    val before = active.copy(text = active.text.substring(0, cursor), selectionStart = cursor, selectionEnd = cursor, compositionStart = null, compositionEnd = null)
    val after = EditBlock(type = "text", text = active.text.substring(cursor))
    val result = blocks.take(index) + before + block + after + blocks.drop(index + 1)
    return ComposerInsertResult(result, block.id, after.id)
}
