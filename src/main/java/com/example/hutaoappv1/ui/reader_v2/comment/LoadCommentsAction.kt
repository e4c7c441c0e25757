/*
 * Suspends while the view model loads comments; nothing else happens here.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

suspend fun loadCommentsAction(vm: CommentViewModel) { vm.loadComments() }
