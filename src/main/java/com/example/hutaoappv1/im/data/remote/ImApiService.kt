/*
 * Declares the instant-messaging HTTP endpoints as a Retrofit interface. Each suspend method POSTs
 * its request object as the body and returns the reply as ImResponse wrapping a raw Gson
 * JsonObject, so callers read payload fields themselves. Request bodies range from the bare token,
 * merchant and site triple to session-, friend-, group- and file-specific types, and several types
 * are shared across endpoints. Paths are relative, so every call resolves against the base URL of
 * whichever Retrofit instance builds this interface.
 */
package com.example.hutaoappv1.im.data.remote

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The functions suspend and return the body type directly, so Retrofit throws an HttpException for
 * a non-2xx status and an IOException on network failure instead of returning a value; callers
 * must handle both around every call.
 */
interface ImApiService {
    /**
     * A relative path with no leading slash is appended to the base URL's path, while a leading
     * slash would discard any path segment in that base.
     */
    @POST("api/app/an/a/api/im/im_cs_init.php")
    suspend fun csInit(@Body request: ImBasicRequest): ImResponse<JsonObject>

    /**
     * csInit and globalInit send the same ImBasicRequest body and differ only by path.
     */
    @POST("api/app/an/a/api/im/im_global_init.php")
    suspend fun globalInit(@Body request: ImBasicRequest): ImResponse<JsonObject>

    /**
     * sync takes its own request type, while the two init calls above send only the basic
     * credentials.
     */
    @POST("api/app/an/a/api/im/im_sync.php")
    suspend fun sync(@Body request: ImSyncRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_session_list.php")
    suspend fun sessionList(@Body request: ImBasicRequest): ImResponse<JsonObject>

    /**
     * sessionInfo, sessionMessages, sessionDelete and sessionClear all share ImSessionRequest, so
     * adding a field to that class changes the body of all four calls.
     */
    @POST("api/app/an/a/api/im/im_session_info.php")
    suspend fun sessionInfo(@Body request: ImSessionRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_session_messages.php")
    suspend fun sessionMessages(@Body request: ImSessionRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_history.php")
    suspend fun history(@Body request: ImHistoryRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_send.php")
    suspend fun send(@Body request: ImSendRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_recall.php")
    suspend fun recall(@Body request: ImRecallRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_read.php")
    suspend fun read(@Body request: ImReadRequest): ImResponse<JsonObject>

    /**
     * sessionTop and sessionNotify each take their own request type, unlike the delete and clear
     * calls that reuse ImSessionRequest.
     */
    @POST("api/app/an/a/api/im/im_session_top.php")
    suspend fun sessionTop(@Body request: ImSessionTopRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_session_delete.php")
    suspend fun sessionDelete(@Body request: ImSessionRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_session_clear.php")
    suspend fun sessionClear(@Body request: ImSessionRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_session_notify.php")
    suspend fun sessionNotify(@Body request: ImSessionNotifyRequest): ImResponse<JsonObject>

    /**
     * friendList sends only the basic triple, while the remark, delete, block and apply calls each
     * take a distinct friend request type.
     */
    @POST("api/app/an/a/api/im/im_friend_list.php")
    suspend fun friendList(@Body request: ImBasicRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_friend_remark.php")
    suspend fun friendRemark(@Body request: ImFriendRemarkRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_friend_delete.php")
    suspend fun friendDelete(@Body request: ImFriendUidRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_friend_block.php")
    suspend fun friendBlock(@Body request: ImFriendBlockRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_friend_apply.php")
    suspend fun friendApply(@Body request: ImFriendApplyRequest): ImResponse<JsonObject>

    /**
     * friendApplyList is the only call here that uses ImPagedRequest.
     */
    @POST("api/app/an/a/api/im/im_friend_apply_list.php")
    suspend fun friendApplyList(@Body request: ImPagedRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_friend_apply_handle.php")
    suspend fun friendApplyHandle(@Body request: ImFriendApplyHandleRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_user_search.php")
    suspend fun userSearch(@Body request: ImUserSearchRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_user_profile.php")
    suspend fun userProfile(@Body request: ImUserProfileRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_create.php")
    suspend fun groupCreate(@Body request: ImGroupCreateRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_preview.php")
    suspend fun groupPreview(@Body request: ImGroupPreviewRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_join.php")
    suspend fun groupJoin(@Body request: ImGroupJoinRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_qrcode_create.php")
    suspend fun groupQrcodeCreate(@Body request: ImGroupQrcodeCreateRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_qrcode_revoke.php")
    suspend fun groupQrcodeRevoke(@Body request: ImGroupQrcodeRevokeRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_apply_list.php")
    suspend fun groupApplyList(@Body request: ImGroupApplyListRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_apply_handle.php")
    suspend fun groupApplyHandle(@Body request: ImGroupApplyHandleRequest): ImResponse<JsonObject>

    /**
     * groupInfo, groupQuit and groupDissolve share ImGroupRequest, so the three endpoints receive
     * identical bodies and differ only by path, and any change to that class reaches all three.
     */
    @POST("api/app/an/a/api/im/im_group_info.php")
    suspend fun groupInfo(@Body request: ImGroupRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_members.php")
    suspend fun groupMembers(@Body request: ImGroupMembersRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_invite.php")
    suspend fun groupInvite(@Body request: ImGroupInviteRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_invite_handle.php")
    suspend fun groupInviteHandle(@Body request: ImGroupInviteHandleRequest): ImResponse<JsonObject>

    /**
     * groupKick and groupRole both send ImGroupMemberActionRequest, so only the path tells the
     * server which action to apply.
     */
    @POST("api/app/an/a/api/im/im_group_kick.php")
    suspend fun groupKick(@Body request: ImGroupMemberActionRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_role.php")
    suspend fun groupRole(@Body request: ImGroupMemberActionRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_quit.php")
    suspend fun groupQuit(@Body request: ImGroupRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_dissolve.php")
    suspend fun groupDissolve(@Body request: ImGroupRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_update.php")
    suspend fun groupUpdate(@Body request: ImGroupUpdateRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_setting.php")
    suspend fun groupSetting(@Body request: ImGroupSettingRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_transfer.php")
    suspend fun groupTransfer(@Body request: ImGroupTransferRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_group_nickname.php")
    suspend fun groupNickname(@Body request: ImGroupNicknameRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_merge_detail.php")
    suspend fun mergeDetail(@Body request: ImMergeDetailRequest): ImResponse<JsonObject>

    /**
     * createMerge sends msg_ids as one string rather than a list, and its title may be null.
     */
    @POST("api/app/an/a/api/im/im_create_merge.php")
    suspend fun createMerge(@Body request: ImCreateMergeRequest): ImResponse<JsonObject>

    /**
     * Each of the three file calls takes a distinct request type, and fileMultipartComplete also
     * carries a list of part entries plus an optional cover_file_id.
     */
    @POST("api/app/an/a/api/im/im_file_upload_auth.php")
    suspend fun fileUploadAuth(@Body request: ImFileUploadAuthRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_file_upload_confirm.php")
    suspend fun fileUploadConfirm(@Body request: ImFileUploadConfirmRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_file_multipart_complete.php")
    suspend fun fileMultipartComplete(@Body request: ImFileMultipartCompleteRequest): ImResponse<JsonObject>

    /**
     * stickerList needs only the basic triple, while stickerAdd and stickerRemove share
     * ImStickerFileRequest and differ only by path.
     */
    @POST("api/app/an/a/api/im/im_sticker_list.php")
    suspend fun stickerList(@Body request: ImBasicRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_sticker_add.php")
    suspend fun stickerAdd(@Body request: ImStickerFileRequest): ImResponse<JsonObject>

    @POST("api/app/an/a/api/im/im_sticker_remove.php")
    suspend fun stickerRemove(@Body request: ImStickerFileRequest): ImResponse<JsonObject>
}
