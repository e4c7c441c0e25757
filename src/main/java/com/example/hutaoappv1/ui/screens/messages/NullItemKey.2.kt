/*
 * A private function object that returns null for any argument.
 */
package com.example.hutaoappv1.ui.screens.messages

private object MessagesNullItemKey : (Any?) -> Nothing? by { null }
