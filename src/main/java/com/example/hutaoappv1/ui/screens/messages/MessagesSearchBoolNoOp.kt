/*
 * A shared do-nothing handler that accepts and discards a Boolean.
 */
package com.example.hutaoappv1.ui.screens.messages

/**
 * 空操作：忽略传入的布尔值
 */
internal object MessagesSearchBoolNoOp: (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
