/*
 * Maps a per-member content-type lambda to an index-based lookup over the given member list.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity

private fun groupMembersItemContentType(
    items: List<ImGroupMemberEntity>,
    contentType: (ImGroupMemberEntity) -> Any?
): (Int) -> Any? = { index -> contentType(items[index]) }
