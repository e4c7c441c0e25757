/*
 * Another singleton () -> Unit, whose call returns Unit with no side effects.
 */
package com.example.hutaoappv1.ui.screens.messages

/**
 * 空操作
 */
internal object MessagesSearchNoOp2: () -> Unit {
    override fun invoke(): Unit = Unit
}
