/*
 * Orders sessions by sortKey descending, since the arguments to compareValues are swapped, which
 * also places null keys last.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImSessionEntity

private class SessionSortKeyDescending : Comparator<ImSessionEntity> {
    override fun compare(first: ImSessionEntity, second: ImSessionEntity): Int {
        return compareValues(second.sortKey, first.sortKey)
    }
}
