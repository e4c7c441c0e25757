/*
 * Maps a lazy-list index to its item key by applying key to that action pair.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceActionChipItems2(private val key: (Any?) -> Any, private val items: List<Pair<String, String>>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
