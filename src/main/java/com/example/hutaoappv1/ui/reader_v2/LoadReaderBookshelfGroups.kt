/*
 * Returns bookshelf groups by delegating straight to fetchReaderBookshelfGroups, with no added
 * caching or transformation.
 */
package com.example.hutaoappv1.ui.reader_v2

internal fun loadReaderBookshelfGroups(): List<ReaderBookshelfGroup> = fetchReaderBookshelfGroups()
