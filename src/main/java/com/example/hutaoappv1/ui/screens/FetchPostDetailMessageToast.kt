/*
 * Shows the message given at construction as a short toast; each show call makes a new Toast.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal class FetchPostDetailMessageToast(
    private val context: Context,
    private val message: String
) {
    fun show() { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}
