/*
 * Registers the account screens as navigation routes. Each route's Content wires its screen's
 * callbacks to push and pop on the shared AppNavigator stack. Register and change password hold
 * the only branching logic: register inspects the stack to avoid leaving or duplicating the login
 * page, and change password picks a screen by the current style version.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.Composable
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.LoginRoute
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.ui.v2.profile.ChangePasswordV2Screen
import com.example.hutaoappv1.ui.v2.profile.PersonalInfoV2Screen

// The account area's own routes: register, passwords, profile pages.

/** Register; on success the new user is logged in and the login page under it closes too. */
data object RegisterRoute : AppRoute {
    /**
     * After a successful register, this screen is popped, and then the login page too if it is now
     * on top. Going to login pops register and pushes LoginRoute only when it is not already on
     * top, so the stack never holds two login pages in a row.
     */
    @Composable
    override fun Content(nav: AppNavigator) = RegisterScreen(
        onBack = { nav.pop() },
        onRegisterSuccess = {
            nav.pop()
            if (nav.stack.lastOrNull() == LoginRoute) nav.pop()
        },
        onNavigateToLogin = {
            nav.pop()
            if (nav.stack.lastOrNull() != LoginRoute) nav.push(LoginRoute)
        }
    )
}

/** Version info: update check, log upload, the security self-test (the profile's settings row). */
data object VersionInfoRoute : AppRoute {
    /**
     * The self-test is pushed on top, so backing out of it returns to this screen.
     */
    @Composable
    override fun Content(nav: AppNavigator) = VersionInfoScreen(
        onBack = { nav.pop() },
        onNavigateToSecurityTest = { nav.push(SecurityTestRoute) }
    )
}

/** The security layer's self-test (device checks, handshake, encrypted login and user info). */
data object SecurityTestRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = SecurityTestScreen(onBack = { nav.pop() })
}

/** Edit profile (classic): avatar history, a new avatar from the gallery, nickname, change password. */
data object EditProfileRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = EditProfileScreen(
        onBack = { nav.pop() },
        onChangePassword = { nav.push(ChangePasswordRoute) }
    )
}

/** Personal info (V2): nickname, ID, e-mail, membership, points; the avatar opens edit profile. */
data object PersonalInfoV2Route : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = PersonalInfoV2Screen(
        onBack = { nav.pop() },
        onNavigateToAvatarEdit = { nav.push(EditProfileRoute) }
    )
}

/** Change password, in the current style. */
data object ChangePasswordRoute : AppRoute {
    /**
     * The style version is read each time Content composes, so a style switch takes effect the
     * next time this route is shown.
     */
    @Composable
    override fun Content(nav: AppNavigator) =
        if (AppStyleVersionStore.currentVersion() == AppStyleVersion.V2) ChangePasswordV2Screen(onBack = { nav.pop() })
        else ChangePasswordScreen(onBack = { nav.pop() })
}

/** Forgot password (from the login page); after the reset the login page shows again. */
data object ForgotPasswordRoute : AppRoute {
    /**
     * Back and a successful reset both pop once, which returns to whatever screen pushed this one.
     */
    @Composable
    override fun Content(nav: AppNavigator) = ForgotPasswordScreen(onBack = { nav.pop() }, onResetSuccess = { nav.pop() })
}
