/*
 * Renders the profile tab: a user card, then sections of navigation rows, then a version footer.
 * What it shows depends on UserSession.isLoggedIn. Guests get a login prompt and fewer rows;
 * logged-in users get the avatar, ID, level and points, plus the card, change-password and logout
 * rows. Every row only calls one of the navigation lambdas passed in, except three: the card row
 * opens MyCardV2Dialog, the update row runs a check, and the logout row calls UserSession.logout.
 * Manual refresh and the update check each set a busy flag first and pass it to their suspend
 * helper.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.example.hutaoappv1.ui.screens.refreshUserInfo
import com.example.hutaoappv1.ui.screens.messages.rememberMessagesAvatarModel
import com.example.hutaoappv1.ui.theme.AppThemeMode
import com.example.hutaoappv1.ui.theme.AppThemeModeStore
import kotlinx.coroutines.launch

/**
 * Profile home, V2 style: the user card (log in when a guest, personal info when logged in), the
 * reading and points rows, account and app rows, and log out. The user's info is refreshed on
 * entry; a login the server calls expired logs out.
 */
@Composable
fun ProfileV2Screen(
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToChangePassword: () -> Unit,
    onNavigateToHelpFeedback: () -> Unit,
    onNavigateToFindHouse: () -> Unit,
    onX1: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onX2: () -> Unit,
    onX3: () -> Unit,
    onX4: () -> Unit,
    onX5: () -> Unit,
    onX6: () -> Unit,
    onX7: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = rememberProfileV2Colors()
    val isLoggedIn = UserSession.isLoggedIn
    val userInfo = UserSession.userInfo
    val isRefreshing = remember { mutableStateOf(false) }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    // Remembered so the setter from themeModeSetter is created once for this screen rather than on
    // every recomposition.
    val setThemeMode = remember { themeModeSetter(AppThemeModeStore) }
    val showMyCard = remember { mutableStateOf(false) }
    // The dialog is part of the composition only while the flag is true. Its dismiss callback
    // clears the flag.
    if (showMyCard.value) MyCardV2Dialog(onDismiss = { showMyCard.value = false })

    // Keyed on the login state, so the refresh runs on entry when logged in and again whenever a
    // login happens while the screen is shown. A guest triggers nothing.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) refreshUserInfo(context)
    }

    ProfileV2SubpageContainer(title = "我的", onBack = onNavigateToHome, showDecorations = true) {
        ProfileV2SubpageCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The whole card row is clickable. It opens profile editing when logged in and the
            // login page otherwise.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { if (isLoggedIn) onNavigateToEditProfile() else onNavigateToLogin() }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val avatar = rememberMessagesAvatarModel(userInfo.avatar)
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .border(3.dp, colors.cardStroke, CircleShape)
                        .background(colors.accent),
                    contentAlignment = Alignment.Center
                ) {
                    // Without a login or an avatar model, the circle shows the nickname's first
                    // character instead. For example, "小明" shows "小", and a blank nickname shows
                    // "U".
                    if (isLoggedIn && avatar != null) {
                        AsyncImage(model = avatar, contentDescription = "头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Text(userInfo.nickname.take(1).ifBlank { "U" }, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (isLoggedIn) userInfo.nickname.ifBlank { "未设置昵称" } else "点击登录",
                        color = colors.primaryText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (isLoggedIn) "ID: ${userInfo.uid} · ${userInfo.levelText}" else "登录后同步书架与积分",
                        color = colors.secondaryText,
                        fontSize = 13.sp
                    )
                    if (isLoggedIn) {
                        Text(text = "积分 ${userInfo.points}", color = colors.tertiaryText, fontSize = 13.sp)
                    }
                }
                if (isLoggedIn) {
                    // While a refresh is running, the spinner replaces the button, so a second
                    // refresh cannot be started from here.
                    if (isRefreshing.value) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.accent, strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = {
                            isRefreshing.value = true
                            scope.launch { refreshUserInfoToast(context, isRefreshing) }
                        }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = colors.accent)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        ProfileV2SubpageSection(modifier = Modifier.fillMaxWidth()) {
            // The card row needs a uid, so it appears only for logged-in users. It also brings its
            // own divider, so guests do not see a doubled separator.
            if (isLoggedIn) {
                ProfileV2IconRow(title = "我的名片", systemIcon = Icons.Filled.QrCode2, onClick = { showMyCard.value = true })
                ProfileV2SubpageDivider()
            }
            ProfileV2IconRow(title = "阅读历史", systemIcon = Icons.Filled.History, onClick = onNavigateToHistory)
            ProfileV2SubpageDivider()
            ProfileV2IconRow(title = "我的缓存", systemIcon = Icons.Filled.OfflinePin, onClick = onX6)
            ProfileV2SubpageDivider()
            ProfileV2IconRow(title = "我的收藏", systemIcon = Icons.Filled.Favorite, onClick = onNavigateToFavorites)
            ProfileV2SubpageDivider()
            // The mall, redeem-code, video-reward and cache rows pass through onX1, onX3, onX5 and
            // onX6 as given.
            ProfileV2IconRow(title = "积分商城", systemIcon = Icons.Filled.ShoppingBag, onClick = onX1)
            ProfileV2SubpageDivider()
            ProfileV2IconRow(title = "兑换码", systemIcon = Icons.Filled.Redeem, onClick = onX3)
            ProfileV2SubpageDivider()
            ProfileV2IconRow(title = "看视频领奖励", systemIcon = Icons.Filled.OndemandVideo, onClick = onX5)
        }

        Spacer(Modifier.height(16.dp))
        ProfileV2SubpageSection(modifier = Modifier.fillMaxWidth()) {
            if (isLoggedIn) {
                ProfileV2IconRow(title = "修改密码", systemIcon = Icons.Filled.Lock, onClick = onNavigateToChangePassword)
                ProfileV2SubpageDivider()
            }
            ProfileV2IconRow(title = "帮助与反馈", systemIcon = Icons.AutoMirrored.Filled.HelpOutline, onClick = onNavigateToHelpFeedback)
            ProfileV2SubpageDivider()
            ProfileV2IconRow(
                title = "检查更新",
                subtitle = if (isCheckingUpdate.value) "检查中…" else "",
                systemIcon = Icons.Filled.SystemUpdate,
                onClick = {
                    if (!isCheckingUpdate.value) {
                        isCheckingUpdate.value = true
                        scope.launch {
                            // The login state decides which check runs. Both helpers receive the
                            // busy flag.
                            if (isLoggedIn) checkForManualUpdate(context, isCheckingUpdate)
                            else guestCheckForManualUpdate(context, isCheckingUpdate)
                        }
                    }
                }
            )
            ProfileV2SubpageDivider()
            // The switch reflects isProfileV2DarkMode(). Toggling it always stores an explicit
            // DARK or LIGHT mode, never any other AppThemeMode value.
            ProfileV2ToggleRow(
                title = "深色模式",
                checked = isProfileV2DarkMode(),
                onCheckedChange = { setThemeMode(if (it) AppThemeMode.DARK else AppThemeMode.LIGHT) },
                systemIcon = Icons.Filled.DarkMode,
                tint = colors.accent
            )
            ProfileV2SubpageDivider()
            ProfileV2IconRow(title = "设置", systemIcon = Icons.Filled.Settings, onClick = onNavigateToSettings)
        }

        // Logout is offered only when logged in. Its tap calls UserSession.logout directly with no
        // confirmation step.
        if (isLoggedIn) {
            Spacer(Modifier.height(16.dp))
            ProfileV2SubpageSection(modifier = Modifier.fillMaxWidth()) {
                ProfileV2IconRow(
                    title = "退出登录",
                    systemIcon = Icons.AutoMirrored.Filled.Logout,
                    tint = Color(0xFFE53935),
                    showArrow = false,
                    onClick = { UserSession.logout() }
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // The footer shows the version from AppConfig.APP_VERSION at the end of the page.
        Text(
            text = "Hutao · ${com.example.hutaoappv1.config.AppConfig.APP_VERSION}",
            modifier = Modifier.fillMaxWidth(),
            color = colors.subtleText,
            fontSize = 12.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }
}
