/*
 * Builds the profile editing screen as one composable whose local state drives three cards: the
 * avatar, the nickname and a password entry row. A new avatar goes from a gallery pick intent into
 * a square oval crop, then through uriToBase64 and uploadNewAvatar. Tapping a history thumbnail
 * calls selectAvatarById instead. Every request runs on the IO dispatcher through apiPost and
 * comes back as null on failure, so the screen only updates its state and UserSession when a value
 * comes back. Server error messages are shown by the API helpers on the main dispatcher, while
 * input checks are shown as toasts by the screen itself.
 */
package com.example.hutaoappv1.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.theme.LocalAppColors
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 编辑资料页：昵称编辑、头像从相册选择+裁剪上传、历史头像点击切换、修改密码入口
@Composable
fun EditProfileScreen(
    onBack: () -> Unit,
    onChangePassword: () -> Unit = {}
) {
    val context = LocalContext.current
    val ac = LocalAppColors.current
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one instance; it is passed to each API helper below.
    val securityManager = remember { SecurityManager.getInstance() }

    // 昵称编辑状态
    var nickname by remember { mutableStateOf(UserSession.userInfo.nickname) }
    // Switches the nickname card between read-only text and the editable field with its cancel and
    // save buttons.
    var isEditingNickname by remember { mutableStateOf(false) }
    // While true, the save button is disabled and shows a small spinner instead of its label.
    var isSavingNickname by remember { mutableStateOf(false) }

    // 头像状态
    var avatarHistory by remember { mutableStateOf<List<AvatarItem>>(emptyList()) }
    // Seeded from the session, then replaced by the server's current history entry, a fresh upload
    // or a selected thumbnail; an empty value shows the initial-letter placeholder.
    var currentAvatarUrl by remember { mutableStateOf(UserSession.userInfo.avatar) }
    // Starts true so the spinner is shown before the LaunchedEffect below has run, instead of an
    // empty history section for one frame.
    var isLoadingAvatars by remember { mutableStateOf(true) }
    // Shared by upload and history selection, so only one avatar change can run at a time: it
    // disables the gallery button and thumbnail clicks and draws the overlay.
    var isUploadingAvatar by remember { mutableStateOf(false) }

    // 图片裁剪启动器：裁剪完成后转 Base64 上传
    val cropLauncher = rememberLauncherForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            // A successful result without a content URI ends here without setting the uploading
            // flag, so nothing visible changes.
            val croppedUri = result.uriContent ?: return@rememberLauncherForActivityResult
            // Set before the coroutine starts so the button and thumbnails are disabled at once.
            isUploadingAvatar = true
            scope.launch {
                try {
                    // Gives a JPEG data URL of at most 512px per side, or null if the image can't
                    // be read or decoded.
                    val base64 = uriToBase64(context, croppedUri)
                    if (base64 == null) {
                        Toast.makeText(context, "图片处理失败", Toast.LENGTH_SHORT).show()
                        // This early return still passes through the finally block, which clears
                        // the overlay.
                        return@launch
                    }
                    // Null when the request fails or the server returns a non-zero code; the
                    // helper has already shown the server message, so no toast is shown here.
                    val newUrl = uploadNewAvatar(context, securityManager, base64)
                    if (newUrl != null) {
                        currentAvatarUrl = newUrl
                        UserSession.updateAvatar(newUrl)
                        // The history is reloaded so the new upload appears with its current flag;
                        // if the reload fails, the old list stays on screen.
                        val freshList = loadAvatarHistory(securityManager)
                        if (freshList != null) avatarHistory = freshList
                        Toast.makeText(context, "头像上传成功", Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Runs on every exit path, including the early return and any exception, so
                    // the overlay can't stay stuck on.
                    isUploadingAvatar = false
                }
            }
        } else {
            // A toast is shown only when the cropper supplies an error; an unsuccessful result
            // without one is ignored.
            val err = result.error
            if (err != null) Toast.makeText(context, "图片截取失败: ${err.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 相册选择启动器：选完图直接交给 cropper
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A result with no data URI ends here silently.
            val uri = result.data?.data ?: return@rememberLauncherForActivityResult
            // An oval shape with a fixed 1:1 ratio yields a square image that fits the circular
            // 80dp avatar without distortion.
            val cropOptions = CropImageOptions(
                cropShape = CropImageView.CropShape.OVAL,
                guidelines = CropImageView.Guidelines.ON,
                fixAspectRatio = true,
                aspectRatioX = 1,
                aspectRatioY = 1,
                borderLineColor = android.graphics.Color.WHITE,
                borderCornerColor = android.graphics.Color.WHITE,
                guidelinesColor = android.graphics.Color.parseColor("#80FFFFFF"),
                backgroundColor = android.graphics.Color.parseColor("#CC000000"),
                activityTitle = "裁剪头像",
                toolbarColor = android.graphics.Color.parseColor("#FF1A1A1A"),
                toolbarTitleColor = android.graphics.Color.WHITE
            )
            // The gallery result is chained straight into the cropper, whose result arrives in
            // cropLauncher above.
            cropLauncher.launch(CropImageContractOptions(uri, cropOptions))
        }
    }

    // 加载历史头像
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load runs once when the screen enters composition, not on each
        // recomposition.
        isLoadingAvatars = true
        val list = loadAvatarHistory(securityManager)
        if (list != null) {
            avatarHistory = list
            // When the server flags an entry as current, its URL wins over the one stored in the
            // session.
            val current = list.firstOrNull { it.isCurrent }
            if (current != null) {
                currentAvatarUrl = current.avatarUrl
            }
        }
        // Cleared whether or not the load succeeded; after a failure the list stays empty, so the
        // history section is simply hidden.
        isLoadingAvatars = false
    }

    // ── 保存昵称 ──
    fun saveNickname() {
        // The trimmed value is both checked and sent, e.g. "  Tao  " is saved as "Tao".
        val trimmed = nickname.trim()
        if (trimmed.isEmpty()) {
            Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // The text field rejects raw input over 50 characters, but the starting value comes from
        // UserSession without that check, so this covers the case where the user saves it
        // unchanged.
        if (trimmed.length > 50) {
            Toast.makeText(context, "昵称不能超过50个字符", Toast.LENGTH_SHORT).show()
            return
        }
        isSavingNickname = true
        scope.launch {
            // Gives the nickname the server confirms, or the sent one if the server returns none;
            // null on any failure.
            val ok = updateNicknameApi(context, securityManager, trimmed)
            if (ok != null) {
                // The returned value is written back so the field, the session and the server
                // agree even if the server changed the text.
                nickname = ok
                UserSession.updateNickname(ok)
                isEditingNickname = false
                Toast.makeText(context, "昵称修改成功", Toast.LENGTH_SHORT).show()
            }
            // No try/finally is needed here because updateNicknameApi turns exceptions into null,
            // so this line is reached after both success and failure.
            isSavingNickname = false
        }
    }

    // A fixed top bar sits above a weighted, scrolling body; the navigation bar padding keeps the
    // bottom clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ac.background)
            .navigationBarsPadding()
    ) {
        // 顶部标题栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ac.surface)
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = ac.textPrimary)
            }
            // Centered in the Box on its own, so the title stays in the middle whatever the width
            // of the back button.
            Text(
                "编辑资料",
                modifier = Modifier.align(Alignment.Center),
                color = ac.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // weight(1f) gives the scrolling body all the height left below the top bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(16.dp))
            // ── 头像区域 ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(ac.surface)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "头像",
                    color = ac.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))

                // 大头像 + 切换中遮罩
                Box(contentAlignment = Alignment.Center) {
                    // An empty URL falls through to the initial-letter placeholder.
                    if (currentAvatarUrl.isNotEmpty()) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(currentAvatarUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = "头像",
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .border(2.dp, ac.divider, CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .background(ac.card),
                            contentAlignment = Alignment.Center
                        ) {
                            // Uses the first character, uppercased, e.g. "hutao" gives "H"; an
                            // empty nickname falls back to "U".
                            val initial = nickname.take(1).uppercase().ifEmpty { "U" }
                            Text(initial, color = ac.textHint, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    // 切换中遮罩
                    if (isUploadingAvatar) {
                        // Drawn after the image in the same Box, so it covers the avatar while an
                        // upload or selection runs.
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.4f)),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.5.dp
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 换头像按钮（相册选图 + 裁剪）
                OutlinedButton(
                    onClick = {
                        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        galleryLauncher.launch(pickIntent)
                    },
                    enabled = !isUploadingAvatar,
                    shape = RoundedCornerShape(20.dp),
                    border = ButtonDefaults.outlinedButtonBorder(true)
                ) {
                    Icon(Icons.Filled.AddAPhoto, null, modifier = Modifier.size(16.dp), tint = ac.textPrimary)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "从相册选择",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = ac.textPrimary
                    )
                }

                // 历史头像列表
                if (isLoadingAvatars) {
                    // A small spinner stands in for the history section until the first load
                    // finishes.
                    Spacer(Modifier.height(20.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ac.textHint,
                        strokeWidth = 2.dp
                    )
                } else if (avatarHistory.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    Text(
                        "历史头像",
                        color = ac.textHint,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))

                    // The uploading flag is passed down so thumbnails can't be tapped while a
                    // request is in flight.
                    AvatarHistoryGrid(
                        avatarHistory,
                        isUploadingAvatar,
                        onSelect = { item ->
                            if (!item.isCurrent) {
                                // Only runs for a thumbnail that isn't current; tapping the
                                // current one does nothing.
                                isUploadingAvatar = true
                                scope.launch {
                                    val newUrl = selectAvatarById(
                                        context, securityManager, item.imgId
                                    )
                                    if (newUrl != null) {
                                        currentAvatarUrl = newUrl
                                        UserSession.updateAvatar(newUrl)
                                        // The current flags are updated locally instead of
                                        // reloading, e.g. with ids 3, 7 and 9 where 7 is current,
                                        // tapping 9 leaves only 9 flagged.
                                        avatarHistory = avatarHistory.map {
                                            it.copy(isCurrent = it.imgId == item.imgId)
                                        }
                                        Toast.makeText(context, "头像更新成功", Toast.LENGTH_SHORT).show()
                                    }
                                    // selectAvatarById catches its own exceptions, so this line is
                                    // always reached and the overlay is cleared.
                                    isUploadingAvatar = false
                                }
                            }
                        }
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 昵称编辑区 ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(ac.surface)
                    .padding(24.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "昵称",
                        color = ac.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // The "modify" link is shown only when not editing; it has no ripple because
                    // indication is null.
                    if (!isEditingNickname) {
                        Row(
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { isEditingNickname = true },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Edit, null, modifier = Modifier.size(14.dp), tint = ac.textHint)
                            Spacer(Modifier.width(4.dp))
                            Text("修改", fontSize = 12.sp, color = ac.textHint)
                        }
                    }
                }

                // Same gap for both modes, so the nickname text and the field start at the same
                // height.
                Spacer(Modifier.height(12.dp))

                if (isEditingNickname) {
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { if (it.length <= 50) nickname = it },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = styledFieldColors(),
                        singleLine = true,
                        placeholder = { Text("请输入新昵称", color = ac.textHint, fontSize = 14.sp) },
                        supportingText = {
                            Text(
                                "${nickname.length}/50",
                                modifier = Modifier.fillMaxWidth(),
                                color = ac.textHint,
                                fontSize = 11.sp,
                                textAlign = TextAlign.End
                            )
                        }
                    )
                    Spacer(Modifier.height(12.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel restores the session nickname and throws away unsaved edits.
                        TextButton(onClick = {
                            nickname = UserSession.userInfo.nickname
                            isEditingNickname = false
                        }) {
                            Text("取消", color = ac.textSecondary, fontSize = 14.sp)
                        }
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = { saveNickname() },
                            enabled = !isSavingNickname && nickname.trim().isNotEmpty(),
                            shape = RoundedCornerShape(20.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ac.buttonPrimary,
                                contentColor = ac.buttonOnPrimary
                            )
                        ) {
                            if (isSavingNickname) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = ac.buttonOnPrimary,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text("保存", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                } else {
                    // Shows the current nickname, or the "not set" placeholder when it is empty.
                    Text(
                        nickname.ifEmpty { "未设置" },
                        color = ac.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 修改密码入口 ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(ac.surface)
            ) {
                // The whole row is the touch target and only forwards to onChangePassword, which
                // does nothing by default.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onChangePassword() }
                        .padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Lock, null, modifier = Modifier.size(22.dp), tint = ac.textPrimary)
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "修改密码",
                            color = ac.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text("通过邮箱验证码验证后更新密码", fontSize = 12.sp, color = ac.textHint)
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForwardIos,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = ac.textHint
                    )
                }
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

// ── 历史头像网格（高度按行数固定，不单独滚动）──
@Composable
private fun AvatarHistoryGrid(
    list: List<AvatarItem>,
    isUploadingAvatar: Boolean,
    onSelect: (AvatarItem) -> Unit
) {
    val context = LocalContext.current
    val columns = 4
    // The height is computed as rows times 76dp plus the 8dp gaps between rows, where rows is the
    // item count divided by 4, rounded up; e.g. 6 items give 2 rows and 2*76 + 1*8 = 160dp, while
    // 0 items give 0dp because the gap count is kept from going negative. It must stay in step
    // with the 76dp item height and 8dp spacing below.
    val gridHeight = ((list.size + columns - 1) / columns * 76 + (((list.size + columns - 1) / columns - 1).coerceAtLeast(0) * 8)).dp
    // A lazy grid can't be measured with the unbounded height of the verticalScroll parent, so it
    // gets a fixed height and scrolling turned off.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier
            .fillMaxWidth()
            .height(gridHeight),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        userScrollEnabled = false
    ) {
        // Each thumbnail is loaded by URL, and its click is disabled while an avatar change is
        // running.
        items(list) { item ->
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(item.avatarUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = !isUploadingAvatar) { onSelect(item) },
                contentScale = ContentScale.Crop
            )
        }
    }
}

// ── API: 加载历史头像（走 SecureRequestHelper）──
suspend fun loadAvatarHistory(sm: SecurityManager): List<AvatarItem>? {
    // apiPost blocks, so the whole request and the parsing run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/get_avatar_history.php"
            // Only the first page of up to 50 entries is requested; older entries are never
            // fetched.
            val params = mapOf(
                "token" to UserSession.token,
                "page" to 1,
                "page_size" to 50,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            val json = apiPost(url, params) ?: return@withContext null
            // Numbers in the parsed map are Doubles, so code is cast to Double and converted to
            // Int; a missing or non-numeric code counts as failure.
            if ((json["code"] as? Double)?.toInt() != 0) return@withContext null
            val data = json["data"] as? Map<*, *> ?: return@withContext null
            val history = data["history"] as? Map<*, *> ?: return@withContext null
            // A missing list is treated as success with no history, giving an empty list, while a
            // missing data or history object gives null.
            val list = history["list"] as? List<*> ?: return@withContext emptyList()

            // Each element is cast to a map without a safe cast, so one malformed entry throws, is
            // caught below and makes the whole load return null.
            list.map { item ->
                val m = item as Map<*, *>
                // Missing fields fall back to id 0, an empty URL and not current.
                AvatarItem(
                    imgId = (m["img_id"] as? Double)?.toInt() ?: 0,
                    avatarUrl = m["avatar_url"] as? String ?: "",
                    isCurrent = m["is_current"] as? Boolean ?: false
                )
            }
        } catch (e: Exception) {
            // A failed load is only logged; the user sees no message and the history section stays
            // hidden.
            SecurityManager.devLog("loadAvatarHistory: ${e.message}")
            null
        }
    }
}

// ── API: 选择历史头像（走 SecureRequestHelper）──
private suspend fun selectAvatarById(ctx: Context, sm: SecurityManager, imgId: Int): String? {
    return withContext(Dispatchers.IO) {
        try {
            // Uses the same endpoint as uploadNewAvatar but sends img_id instead of image data.
            val url = "http://203.0.113.10:54726/api/app/an/a/api/update_avatar.php"
            val params = mapOf(
                "token" to UserSession.token,
                "img_id" to imgId,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            val json = apiPost(url, params) ?: return@withContext null
            // A missing code becomes -1 and is treated like any other error code.
            val code = (json["code"] as? Double)?.toInt() ?: -1
            if (code == 0) {
                val data = json["data"] as? Map<*, *>
                // Code 0 without an avatar_url string still returns null, which the caller treats
                // as failure.
                data?.get("avatar_url") as? String
            } else {
                // The message is shown after switching to the main dispatcher because this block
                // runs on IO.
                withContext(Dispatchers.Main) { showApiMessage(ctx, json) }
                null
            }
        } catch (e: Exception) {
            // Exceptions are only logged, so the user gets no message for them.
            SecurityManager.devLog("selectAvatar: ${e.message}")
            null
        }
    }
}

// ── API: 上传新头像（走 SecureRequestHelper）──
suspend fun uploadNewAvatar(ctx: Context, sm: SecurityManager, base64Image: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            // Sends the data URL from uriToBase64 under "image"; on success the server's
            // avatar_url becomes the new current avatar.
            val url = "http://203.0.113.10:54726/api/app/an/a/api/update_avatar.php"
            val params = mapOf(
                "token" to UserSession.token,
                "image" to base64Image,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            val json = apiPost(url, params) ?: return@withContext null
            // Same code handling as selectAvatarById: a missing code becomes -1 and counts as
            // failure.
            val code = (json["code"] as? Double)?.toInt() ?: -1
            if (code == 0) {
                val data = json["data"] as? Map<*, *>
                data?.get("avatar_url") as? String
            } else {
                // A non-zero code shows the server's message on the main dispatcher and gives
                // null.
                withContext(Dispatchers.Main) { showApiMessage(ctx, json) }
                null
            }
        } catch (e: Exception) {
            SecurityManager.devLog("uploadAvatar: ${e.message}")
            null
        }
    }
}

// ── API: 修改昵称（走 SecureRequestHelper）──
private suspend fun updateNicknameApi(ctx: Context, sm: SecurityManager, newNickname: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/update_nickname.php"
            val params = mapOf(
                "token" to UserSession.token,
                "nickname" to newNickname,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            val json = apiPost(url, params) ?: return@withContext null
            val code = (json["code"] as? Double)?.toInt() ?: -1
            // On success, the server's nickname is used when present; otherwise the sent value is
            // returned, so success is never null.
            if (code == 0) {
                val data = json["data"] as? Map<*, *>
                (data?.get("nickname") as? String) ?: newNickname
            } else {
                withContext(Dispatchers.Main) { showApiMessage(ctx, json) }
                null
            }
        } catch (e: Exception) {
            // Unlike the avatar helpers, an exception is reported to the user through
            // showRequestError, not only logged.
            withContext(Dispatchers.Main) { showRequestError(ctx, e) }
            null
        }
    }
}

private fun apiPost(
    url: String,
    params: Map<String, Any?>
): Map<String, Any?>? {
    // Blocking call, so every caller wraps it in the IO dispatcher; every caller treats a null
    // result as a failed request. All calls from this screen use the same Options, tagged
    // "editProfilePost".
    return SecureRequestHelper.postEncryptedBlocking(
        url,
        params,
        SecureRequestHelper.Options(30000, 30000, "editProfilePost")
    )
}

// ── 图片转Base64（自动压缩到 ≤512px）──
fun uriToBase64(context: Context, uri: Uri): String? {
    return try {
        // A null stream from the resolver gives null without decoding.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        var bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)
        // The stream is closed right after decoding; the bitmap no longer needs it.
        inputStream.close()
        // Data the decoder can't read gives null, which the caller reports as an image processing
        // failure.
        if (bitmap == null) return null

        val maxSize = 512
        // Takes the smaller fit ratio, capped at 1 so small images are never enlarged: 2000x1000
        // gives min(0.256, 0.512, 1) = 0.256, so 512x256, while 400x300 gives 1 and stays
        // unchanged.
        val scale = minOf(maxSize.toFloat() / bitmap.width, maxSize.toFloat() / bitmap.height, 1.0f)
        if (scale < 1.0f) {
            // toInt truncates, so a scaled side can come out one pixel under the exact product.
            val w = (bitmap.width * scale).toInt()
            val h = (bitmap.height * scale).toInt()
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
        }

        val byteArray = ByteArrayOutputStream()
        // Compressed as JPEG at quality 80, then Base64-encoded with NO_WRAP into one line and
        // prefixed as a data URL.
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, byteArray)
        "data:image/jpeg;base64," + Base64.encodeToString(byteArray.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        // Any exception while reading, scaling or encoding is logged and gives null.
        SecurityManager.devLog("uriToBase64: ${e.message}")
        null
    }
}
