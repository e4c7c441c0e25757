/*
 * Turns a per-member key lambda into an index-based key lookup over the member list.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity

private fun groupMembersItemKey(
    items: List<ImGroupMemberEntity>,
    key: (ImGroupMemberEntity) -> Any
): (Int) -> Any = { index -> key(items[index]) }
