/*
 * Builds a callback that forwards each chosen theme mode to the given store.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.example.hutaoappv1.ui.theme.AppThemeMode
import com.example.hutaoappv1.ui.theme.AppThemeModeStore

fun themeModeSetter(store: AppThemeModeStore): (AppThemeMode) -> Unit = { mode ->
    store.setMode(mode)
}
