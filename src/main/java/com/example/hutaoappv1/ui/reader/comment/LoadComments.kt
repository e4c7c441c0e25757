/*
 * Suspends until the view model's loadComments finishes and returns its result.
 */
package com.example.hutaoappv1.ui.reader.comment

internal suspend fun loadComments(vm: CommentViewModel) = vm.loadComments()
