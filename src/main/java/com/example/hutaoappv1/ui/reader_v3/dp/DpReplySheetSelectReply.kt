/*
 * A no-argument callback bound to one reply, which it passes to vm.selectReplyChild.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

class DpReplySheetSelectReply(private val vm: DpViewModel,private val reply: DpItem): () -> Unit by {
            vm.selectReplyChild(reply)
        }
