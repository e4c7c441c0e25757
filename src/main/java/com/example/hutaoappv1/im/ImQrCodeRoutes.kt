/*
 * Builds and parses the app's own QR code text as hutaoapp URIs, one form for joining a group and
 * one for adding a friend. Strings from the two build functions come back from parseContent as the
 * matching ParsedRoute, and any other text gives null.
 */
package com.example.hutaoappv1.im

import android.net.Uri

object ImQrCodeRoutes {
    sealed interface ParsedRoute {
        data class GroupJoin(val groupId: String, val qrcodeHash: String) : ParsedRoute
        data class FriendAdd(val uid: String) : ParsedRoute
    }

    fun buildGroupJoinContent(groupId: String, qrcodeHash: String): String {
        return Uri.Builder()
            .scheme("hutaoapp")
            .authority("group")
            .appendPath("join")
            .appendQueryParameter("group_id", groupId)
            .appendQueryParameter("qrcode_hash", qrcodeHash)
            .build()
            .toString()
    }

    fun buildFriendAddContent(uid: String): String {
        return Uri.Builder()
            .scheme("hutaoapp")
            .authority("friend")
            .appendPath("add")
            .appendQueryParameter("uid", uid)
            .build()
            .toString()
    }

    fun parseContent(raw: String): ParsedRoute? {
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("hutaoapp", ignoreCase = true)) return null

        if (uri.authority.equals("group", ignoreCase = true) && uri.pathSegments.firstOrNull().equals("join", ignoreCase = true)) {
            val groupId = uri.getQueryParameter("group_id").orEmpty()
            val qrcodeHash = uri.getQueryParameter("qrcode_hash").orEmpty()
            // Both values must be non-blank, so a group link without a hash falls through to null.
            if (groupId.isNotBlank() && qrcodeHash.isNotBlank()) {
                return ParsedRoute.GroupJoin(
                    groupId = groupId,
                    qrcodeHash = qrcodeHash
                )
            }
        }

        if (uri.authority.equals("friend", ignoreCase = true) && uri.pathSegments.firstOrNull().equals("add", ignoreCase = true)) {
            val uid = uri.getQueryParameter("uid").orEmpty()
            if (uid.isNotBlank()) {
                return ParsedRoute.FriendAdd(uid)
            }
        }

        return null
    }
}
