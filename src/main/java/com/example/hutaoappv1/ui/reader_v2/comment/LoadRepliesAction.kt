/*
 * Suspends while the view model loads replies; adds no other logic.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

suspend fun loadRepliesAction(vm: CommentViewModel) { vm.loadReplies() }
