/*
 * Composable access to ImModule's repository, bound to UserSession's current IM storage key.
 */
package com.example.hutaoappv1.im

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.repository.ImRepository

@Composable
fun rememberImRepository(): ImRepository {
    val context = LocalContext.current.applicationContext
    val storageScopeKey = UserSession.imStorageScopeKey
    // Keyed on both values, so a key change rebinds on recomposition.
    return remember(context, storageScopeKey) {
        ImModule.ensureBoundToAccount(context, storageScopeKey)
        ImModule.repository
    }
}
