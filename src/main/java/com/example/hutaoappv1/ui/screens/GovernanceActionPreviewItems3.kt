/*
 * Maps a lazy-list index to its content type by applying contentType to that action pair.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceActionPreviewItems3(private val contentType: (Any?) -> Any, private val items: List<Pair<String, String>>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
