/*
 * Immutable bookshelf group record holding its id, name, description and book count.
 */
package com.example.hutaoappv1.ui.reader_v3

data class ReaderBookshelfGroup(val groupId: Int, val groupName: String, val groupDesc: String, val bookCount: Int)
