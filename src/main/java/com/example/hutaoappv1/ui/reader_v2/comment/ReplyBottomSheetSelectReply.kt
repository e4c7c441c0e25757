/*
 * Click callback that marks the captured reply as selected in the view model.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

class ReplyBottomSheetSelectReply(private val vm: CommentViewModel, private val reply: CommentItem) : () -> Unit { override fun invoke() { vm.selectReplyChild(reply) } }
