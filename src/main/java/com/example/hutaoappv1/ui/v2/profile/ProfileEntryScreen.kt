/*
 * Picks the profile page from the style version held in a shared store and passes the caller's
 * navigation callbacks through. The version is collected as Compose state, so a change in the
 * store recomposes this entry and swaps the page in place. V2-only callbacks fall back to the
 * classic ones, or to home, when the caller leaves them out.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.ui.screens.ProfileScreen

/**
 * 个人资料页分发入口。
 *
 * 按 [AppStyleVersionStore] 当前的风格版本选择页面：classic 分支委托到经典 `ProfileScreen`，
 * v2 分支委托到 `ProfileV2Screen`。
 */
@Composable
fun ProfileEntryScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: () -> Unit = {},
    onNavigateToHistory: () -> Unit = {},
    onNavigateToFavorites: () -> Unit = {},
    // v2 专用回调，未传入时沿用经典版对应回调
    onNavigateToFavoritesV2: () -> Unit = onNavigateToFavorites,
    onNavigateToEditProfile: () -> Unit = {},
    onNavigateToChangePassword: () -> Unit = {},
    onNavigateToHelpFeedback: () -> Unit = {},
    onNavigateToHelpFeedbackV2: () -> Unit = onNavigateToHelpFeedback,
    onNavigateToFindHouse: () -> Unit = {},
    onNavigateToFindHouseV2: () -> Unit = onNavigateToFindHouse,
    // ===== v2 增量项 onX1~onX7（仅 v2 分支使用）=====
    onX1: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onX2: () -> Unit = onNavigateToHome,
    onX3: () -> Unit = {},
    onX4: () -> Unit = onNavigateToHome,
    onX5: () -> Unit = {},
    onX6: () -> Unit = {},
    onX7: () -> Unit = {}
) {
    // collectAsState starts from the store's current value, so there is no loading or empty state
    // to handle here.
    val version by AppStyleVersionStore.version.collectAsState()
    when (version) {
        // Arguments are passed by position, so their order must match ProfileScreen's parameters;
        // the V2 variants and onX1 to onX7 are ignored on this branch.
        AppStyleVersion.CLASSIC -> ProfileScreen(
            onNavigateToLogin,
            onNavigateToHome,
            onNavigateToHistory,
            onNavigateToFavorites,
            onNavigateToEditProfile,
            onNavigateToChangePassword,
            onNavigateToHelpFeedback,
            onNavigateToFindHouse,
            onNavigateToSettings
        )
        // Also passed by position: the V2 variants replace favorites, help feedback and find
        // house, and settings sits between onX1 and onX2.
        AppStyleVersion.V2 -> ProfileV2Screen(
            onNavigateToLogin,
            onNavigateToHome,
            onNavigateToHistory,
            onNavigateToFavoritesV2,
            onNavigateToEditProfile,
            onNavigateToChangePassword,
            onNavigateToHelpFeedbackV2,
            onNavigateToFindHouseV2,
            onX1,
            onNavigateToSettings,
            onX2,
            onX3,
            onX4,
            onX5,
            onX6,
            onX7
        )
    }
}
