package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.Composable
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.LoginRoute

// The account area's own routes: register, passwords, profile pages.

/** Register; on success the new user is logged in and the login page under it closes too. */
data object RegisterRoute : AppRoute {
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
