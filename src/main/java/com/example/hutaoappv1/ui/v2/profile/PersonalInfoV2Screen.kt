/*
 * Shows the signed-in user's profile details from UserSession.userInfo: the avatar, nickname, ID,
 * email, membership level and points, in rounded gradient cards below a fixed header with a back
 * action. Tapping the nickname row loads the current nickname into a dialog. Confirming trims the
 * input and launches submitNickname in the screen's coroutine scope, passing it the
 * isSavingNickname and showNicknameDialog state holders that the dialog also reads to lock itself.
 * Tapping the ID copies it to the clipboard, and both avatar controls call the caller's
 * onNavigateToAvatarEdit. updateNicknameApi posts the nickname on the IO dispatcher and returns
 * the accepted nickname, or null after showing feedback on the main thread.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.R
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.screens.messages.rememberMessagesAvatarModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Profile V2 personal-info screen.
 */
@Composable
fun PersonalInfoV2Screen(
    onBack: () -> Unit,
    onNavigateToAvatarEdit: () -> Unit
) {
    // The coroutine scope belongs to this composition, so a save launched from the dialog is
    // cancelled if the screen leaves composition.
    val context = LocalContext.current
    val colors = rememberProfileV2Colors()
    val coroutineScope = rememberCoroutineScope()
    // Read once per recomposition, so every row shows the session values as they were when this
    // function last ran.
    val userInfo = UserSession.userInfo

    val showNicknameDialog = remember { mutableStateOf(false) }
    // Keyed on the nickname, so a new session nickname replaces the input state. The row's click
    // handler also reloads it, so text left behind by a cancelled edit does not come back.
    val nicknameInput = remember(userInfo.nickname) { mutableStateOf(userInfo.nickname) }
    // Set to true by the confirm click. While it is true, the dialog ignores dismissal, the cancel
    // button is disabled and the confirm button shows a spinner.
    val isSavingNickname = remember { mutableStateOf(false) }

    if (showNicknameDialog.value) {
        AlertDialog(
            onDismissRequest = {
                if (!isSavingNickname.value) {
                    showNicknameDialog.value = false
                }
            },
            title = {
                Text(
                    text = "修改昵称",
                    color = colors.primaryText,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                OutlinedTextField(
                    value = nicknameInput.value,
                    onValueChange = {
                        if (it.length <= 50) {
                            nicknameInput.value = it
                        }
                    },
                    label = { Text("昵称") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val newNickname = nicknameInput.value.trim()
                        if (newNickname.isEmpty()) {
                            Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        isSavingNickname.value = true
                        coroutineScope.launch {
                            // Receives the trimmed value and both state holders. Nothing in this
                            // click handler resets isSavingNickname, so clearing it is left to the
                            // launched call.
                            submitNickname(
                                context = context,
                                trimmed = newNickname,
                                isSavingNickname = isSavingNickname,
                                showNicknameDialog = showNicknameDialog
                            )
                        }
                    },
                    enabled = !isSavingNickname.value && nicknameInput.value.trim().isNotEmpty(),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primaryText,
                        contentColor = colors.backgroundBottom
                    )
                ) {
                    // The spinner takes the label's place while saving, in the button's content
                    // color.
                    if (isSavingNickname.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = colors.backgroundBottom,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("保存昵称")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showNicknameDialog.value = false },
                    enabled = !isSavingNickname.value
                ) {
                    Text("取消", color = colors.secondaryText)
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = colors.cardFill
        )
    }

    // A four-stop vertical gradient fills the whole screen, behind both the header and the
    // scrolling body.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        colors.backgroundTop,
                        colors.backgroundUpperMiddle,
                        colors.backgroundLowerMiddle,
                        colors.backgroundBottom
                    )
                )
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Takes up the status bar height so the header starts below it.
            Spacer(modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars))

            PersonalInfoV2Header(onBack = onBack)

            // weight(1f) gives this column only the height left under the header. Only the body
            // scrolls, and the header stays in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(18.dp))

                PersonalInfoV2AvatarSection(
                    onAvatarEdit = onNavigateToAvatarEdit
                )

                Spacer(modifier = Modifier.height(16.dp))

                PersonalInfoV2Section {
                    PersonalInfoV2Row(
                        icon = R.drawable.personal_info_v2_nickname,
                        label = "昵称",
                        value = userInfo.nickname.ifBlank { "未设置" },
                        onClick = {
                            nicknameInput.value = UserSession.userInfo.nickname
                            showNicknameDialog.value = true
                        }
                    )
                    PersonalInfoV2Divider()
                    PersonalInfoV2Row(
                        icon = R.drawable.personal_info_v2_id,
                        label = "ID",
                        value = userInfo.uid.ifBlank { "--" },
                        showArrow = false,
                        onClick = {
                            copyText(context, userInfo.uid)
                            Toast.makeText(context, "ID已复制", Toast.LENGTH_SHORT).show()
                        }
                    )
                    PersonalInfoV2Divider()
                    // With no onClick, this row gets no click handling or ripple, and
                    // showArrow=false hides the chevron.
                    PersonalInfoV2Row(
                        icon = R.drawable.personal_info_v2_email,
                        label = "邮箱",
                        value = userInfo.email.ifBlank { "未绑定" },
                        showArrow = false
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                PersonalInfoV2Section {
                    PersonalInfoV2Row(
                        icon = R.drawable.personal_info_v2_membership,
                        label = "会员等级",
                        value = membershipText(userInfo.level),
                        showArrow = false
                    )
                    PersonalInfoV2Divider()
                    PersonalInfoV2Row(
                        icon = R.drawable.personal_info_v2_points,
                        label = "积分",
                        value = userInfo.points.toString(),
                        showArrow = false
                    )
                }

                Spacer(modifier = Modifier.height(28.dp))
                // The navigation bar inset sits inside the scrolling column, so the last card can
                // be scrolled clear of the navigation bar.
                Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
        }
    }
}

/**
 * Draws a 52dp header bar. The back control is aligned to the start and the title is centered in
 * the same Box, so the title stays centered whatever the width of the back control. The padding
 * applied after clickable widens the back control's touch area around the icon and text.
 */
@Composable
private fun PersonalInfoV2Header(onBack: () -> Unit) {
    val colors = rememberProfileV2Colors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 4.dp)
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable(onClick = onBack)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.primaryText
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "返回",
                color = colors.primaryText,
                fontSize = 15.sp
            )
        }
        Text(
            text = "个人信息",
            modifier = Modifier.align(Alignment.Center),
            color = colors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws a 92dp circular avatar with a tappable caption pill below it. A null model from
 * rememberMessagesAvatarModel shows a gradient disc with an initial instead of a loaded image.
 */
@Composable
private fun PersonalInfoV2AvatarSection(onAvatarEdit: () -> Unit) {
    val colors = rememberProfileV2Colors()
    val userInfo = UserSession.userInfo
    val avatar = rememberMessagesAvatarModel(userInfo.avatar)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Modifier order matters here. shadow comes before clip, so the glow falls outside the
        // circle. clip comes before border and clickable, so the ring and the ripple stay inside
        // the circle.
        Box(
            modifier = Modifier
                .size(92.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = CircleShape,
                    ambientColor = colors.accent.copy(alpha = 0.18f),
                    spotColor = colors.accent.copy(alpha = 0.18f)
                )
                .clip(CircleShape)
                .border(4.dp, colors.cardStroke, CircleShape)
                .clickable(onClick = onAvatarEdit),
            contentAlignment = Alignment.Center
        ) {
            if (avatar != null) {
                // Coil loads the model asynchronously, and ContentScale.Crop fills the circle
                // without distortion.
                AsyncImage(
                    model = avatar,
                    contentDescription = "头像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFF8D7CFF),
                                    Color(0xFF6E8BFF)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = userInfo.nickname.take(1).uppercase().ifBlank { "U" },
                        color = Color.White,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // The caption pill triggers the same avatar-edit callback as the circle, which gives a
        // second, larger target.
        Text(
            text = "点击更换头像",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(colors.pillFill)
                .border(0.8.dp, colors.cardStroke, RoundedCornerShape(999.dp))
                .clickable(onClick = onAvatarEdit)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Wraps its rows in a Column inside a full-width card with 18dp corners, so rows stack vertically
 * and can be separated by PersonalInfoV2Divider.
 */
@Composable
private fun PersonalInfoV2Section(
    content: @Composable ColumnScope.() -> Unit
) {
    ProfileInfoV2Card(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 18
    ) {
        Column(content = content)
    }
}

/**
 * Draws one 58dp row: icon, label, a weighted gap, and the value pushed to the end. The chevron is
 * optional. The row is clickable only when onClick is non-null.
 */
@Composable
private fun PersonalInfoV2Row(
    icon: Int,
    label: String,
    value: String,
    showArrow: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val colors = rememberProfileV2Colors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(start = 14.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(30.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = label,
            color = colors.primaryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.weight(1f))
        // The value is limited to one line with an ellipsis, so a long email or nickname cannot
        // push the row taller than its fixed height.
        Text(
            text = value,
            color = colors.secondaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (showArrow) {
            Spacer(modifier = Modifier.width(8.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.tertiaryText
            )
        }
    }
}

/**
 * Draws the hairline between rows. The 56dp start inset equals the row's 14dp start padding plus
 * the 30dp icon plus the 12dp spacer, so the line starts exactly under the label text.
 */
@Composable
private fun PersonalInfoV2Divider() {
    val colors = rememberProfileV2Colors()
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.6.dp,
        color = colors.divider
    )
}

/**
 * Draws a rounded card of cornerRadius dp. The card fill is painted first and the two-color
 * gradient on top of it, so a translucent gradient blends with the fill. clip comes first, so both
 * backgrounds follow the rounded corners, and the border uses the same shape.
 */
@Composable
private fun ProfileInfoV2Card(
    modifier: Modifier = Modifier,
    cornerRadius: Int,
    content: @Composable BoxScope.() -> Unit
) {
    val colors = rememberProfileV2Colors()
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(colors.cardFill)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        colors.cardGradientStart,
                        colors.cardGradientEnd
                    )
                )
            )
            .border(1.dp, colors.cardStroke, RoundedCornerShape(cornerRadius.dp))
    ) {
        content()
    }
}

/**
 * Maps a numeric level to a display label. 3 and 2 have their own labels, and every other value,
 * such as 0, 1 or 5, falls through to the default label.
 */
private fun membershipText(level: Int): String {
    return when (level) {
        3 -> "永久会员"
        2 -> "普通会员"
        else -> "普通用户"
    }
}

/**
 * Puts value on the system clipboard as a plain-text clip labelled "text". The cast is needed
 * because getSystemService returns an untyped object.
 */
private fun copyText(context: Context, value: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("text", value))
}

/**
 * Sends a nickname update and returns the nickname to store, or null when the request does not
 * succeed. The whole body runs on Dispatchers.IO, so callers may invoke it from the main thread. A
 * null response maps to null without any message, a non-zero code shows showNicknameError, and an
 * exception shows showNicknameFailure. Both of those calls run on Dispatchers.Main.
 */
internal suspend fun updateNicknameApi(ctx: Context, newNickname: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            // The request carries the session token plus the merchant and site IDs from AppConfig,
            // along with the new nickname.
            val params = mapOf(
                "token" to UserSession.token,
                "nickname" to newNickname,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )

            // This is a blocking call, which is why the function switches to the IO dispatcher
            // before making it.
            val response = SecureRequestHelper.postEncryptedBlocking(
                "http://203.0.113.10:54726/api/app/an/a/api/update_nickname.php",
                params,
                SecureRequestHelper.Options(logTag = "personalInfoV2UpdateNickname")
            )

            response?.let { result ->
                val code = (result["code"] as? Double)?.toInt() ?: -1
                if (code == 0) {
                    val data = result["data"] as? Map<*, *>
                    // Prefers the nickname echoed back in data, and falls back to the submitted
                    // value when data or its nickname field is missing or not a string.
                    data?.get("nickname") as? String ?: newNickname
                } else {
                    // Error feedback runs on the main thread. null is then returned so the caller
                    // can tell a rejection from a success.
                    withContext(Dispatchers.Main) {
                        showNicknameError(ctx, result)
                    }
                    null
                }
            }
        } catch (e: Exception) {
            // The exception message is only logged through devLog. The user sees the generic
            // failure feedback instead.
            SecurityManager.devLog("personalInfoV2 updateNickname: ${e.message}")
            withContext(Dispatchers.Main) {
                showNicknameFailure(ctx)
            }
            null
        }
    }
}
