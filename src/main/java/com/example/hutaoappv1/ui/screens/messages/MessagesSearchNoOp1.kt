/*
 * Being an object, one instance serves wherever a () -> Unit callback is needed.
 */
package com.example.hutaoappv1.ui.screens.messages

/**
 * 空操作
 */
internal object MessagesSearchNoOp1: () -> Unit {
    override fun invoke(): Unit = Unit
}
