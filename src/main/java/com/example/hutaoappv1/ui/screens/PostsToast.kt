/*
 * Each call to show displays `$message` as a short Toast in `$context`.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal class `PostsToast`(
    private val `$context`: Context,
    private val `$message`: String,
) {
    public fun show() {
        Toast.makeText(`$context`, `$message`, Toast.LENGTH_SHORT).show()
    }
}
