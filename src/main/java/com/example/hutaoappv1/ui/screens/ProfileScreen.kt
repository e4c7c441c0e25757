/*
 * Builds the profile tab: a header that shows the avatar, nickname and ID for a logged-in user or
 * a login prompt for a guest, followed by grouped tappable rows that hand navigation back through
 * the callbacks. Login state and user info are read from UserSession on each composition, and
 * every login-only row and action branches on isLoggedIn. A LaunchedEffect refreshes the user info
 * whenever the login state becomes true. Two local flags, isRefreshing and isCheckingUpdate, are
 * set before their coroutine starts and are passed to the async helper, so a second tap is ignored
 * while the first one runs.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.messages.rememberMessagesAvatarModel
import com.example.hutaoappv1.ui.theme.LocalAppColors
import com.example.hutaoappv1.ui.v2.profile.checkForManualUpdate
import com.example.hutaoappv1.ui.v2.profile.guestCheckForManualUpdate
import kotlinx.coroutines.launch

/**
 * Profile home, classic style: the user header (tap to log in, or to edit the profile), the rows
 * its callbacks lead to, a manual update check and log out. The user's info is refreshed on entry.
 */
@Composable
fun ProfileScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToChangePassword: () -> Unit,
    onNavigateToHelpFeedback: () -> Unit,
    onNavigateToFindHouse: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    // The context is passed to the refresh and update-check helpers. The scope owns the coroutines
    // launched from click handlers and is cancelled when this screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalAppColors.current
    // Both values are read once per composition, and every branch below keys off isLoggedIn. So
    // editing, password, refresh and logout appear only for a logged-in user.
    val isLoggedIn = UserSession.isLoggedIn
    val userInfo = UserSession.userInfo
    // These are remembered flags that survive recomposition. Each is set to true before its work
    // is launched and is handed to that work as a MutableState; nothing in this file sets either
    // one back to false.
    val isRefreshing = remember { mutableStateOf(false) }
    val isCheckingUpdate = remember { mutableStateOf(false) }

    // Keyed on isLoggedIn, so the effect restarts when the user logs in or out. Only the logged-in
    // case refreshes, so logging out sends no request.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) refreshUserInfo(context)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // The whole header is one tap target: a logged-in user goes to edit the profile, and a
        // guest goes to the login screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (isLoggedIn) onNavigateToEditProfile() else onNavigateToLogin() }
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This model may be null. In that case, as for a guest, the circle shows a letter
            // instead of an image.
            val avatar = rememberMessagesAvatarModel(userInfo.avatar)
            Box(Modifier.size(60.dp).clip(CircleShape).background(colors.card), contentAlignment = Alignment.Center) {
                if (isLoggedIn && avatar != null) {
                    AsyncImage(model = avatar, contentDescription = "头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // The fallback letter is the first character of the nickname, or U when that
                    // character is blank. For example, an empty nickname gives take(1) = "" and so
                    // U, and " Amy" gives " ", which is also U.
                    Text(userInfo.nickname.take(1).ifBlank { "U" }, color = colors.textSecondary, fontSize = 24.sp)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // A logged-in user with a blank nickname sees a placeholder label instead of empty
                // text. A guest always sees the login prompt.
                Text(
                    text = if (isLoggedIn) userInfo.nickname.ifBlank { "未设置昵称" } else "点击登录",
                    color = colors.textPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (isLoggedIn) "ID: ${userInfo.uid} · ${userInfo.levelText}" else "登录后同步书架与积分",
                    color = colors.textSecondary,
                    fontSize = 13.sp
                )
            }
            if (isLoggedIn) {
                Text(
                    text = if (isRefreshing.value) "刷新中" else "刷新",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = !isRefreshing.value) {
                        isRefreshing.value = true
                        scope.launch { refreshProfile(context, isRefreshing) }
                    }.padding(8.dp)
                )
            }
        }

        ProfileGroup {
            ProfileRow("阅读历史", onNavigateToHistory)
            ProfileRow("我的收藏", onNavigateToFavorites)
        }
        ProfileGroup {
            if (isLoggedIn) {
                ProfileRow("编辑资料", onNavigateToEditProfile)
                ProfileRow("修改密码", onNavigateToChangePassword)
            }
            ProfileRow("帮助与反馈", onNavigateToHelpFeedback)
            // The label switches to its busy form while a check runs, and the guard below ignores
            // taps during that time.
            ProfileRow(if (isCheckingUpdate.value) "检查更新（检查中…）" else "检查更新") {
                if (!isCheckingUpdate.value) {
                    isCheckingUpdate.value = true
                    scope.launch {
                        // isLoggedIn is the value captured in this composition. Guests get the
                        // guest variant of the same check.
                        if (isLoggedIn) checkForManualUpdate(context, isCheckingUpdate)
                        else guestCheckForManualUpdate(context, isCheckingUpdate)
                    }
                }
            }
            ProfileRow("设置", onNavigateToSettings)
        }
        // The logout group is shown only while logged in, and its row calls UserSession.logout
        // directly from the tap.
        if (isLoggedIn) {
            ProfileGroup {
                ProfileRow("退出登录", color = Color(0xFFE53935)) { UserSession.logout() }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Wraps rows in a card. Padding comes before clip and background, so the rounded surface is inset
 * 16 dp from the sides, with 8 dp above and below between groups.
 */
@Composable
private fun ProfileGroup(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LocalAppColors.current.surface)
    ) {
        content()
    }
}

/**
 * This overload covers the usual case and draws the title in the theme's primary text colour. Only
 * the logout row passes its own colour.
 */
@Composable
private fun ProfileRow(title: String, onClick: () -> Unit) = ProfileRow(title, LocalAppColors.current.textPrimary, onClick)

@Composable
private fun ProfileRow(title: String, color: Color, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // clickable comes before padding, so the padded area is part of the tap target. The weighted
    // title takes the remaining width and pushes the arrow to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = color, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, contentDescription = null, tint = colors.textHint, modifier = Modifier.size(12.dp))
    }
    // Every row is followed by a thin divider, including the last row in a group.
    HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
}
