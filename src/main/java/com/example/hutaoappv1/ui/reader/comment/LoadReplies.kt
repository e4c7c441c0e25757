/*
 * Suspends until the view model's loadReplies finishes and returns its result.
 */
package com.example.hutaoappv1.ui.reader.comment

internal suspend fun loadReplies(vm: CommentViewModel) = vm.loadReplies()
