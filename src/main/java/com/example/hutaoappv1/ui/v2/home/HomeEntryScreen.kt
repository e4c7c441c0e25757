/*
 * Shows one of two home screens, chosen by the style version read from a shared store. The same
 * navigation callbacks and view models are passed to whichever screen is active.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.ui.screens.HomeScreen
import com.example.hutaoappv1.ui.screens.HomeViewModel
import com.example.hutaoappv1.ui.screens.ParseViewModel

/**
 * Home route entry that selects the concrete screen implementation at runtime.
 */
@Composable
fun HomeEntryScreen(
    onSelect: (Int, Int, String) -> Unit = { _, _, _ -> },
    onIdChanged: (Long) -> Unit = {},
    onRefresh: () -> Unit = {},
    onOpen: () -> Unit = {},
    onDelete: (Long) -> Unit = {},
    homeModel: HomeViewModel = viewModel(),
    parseModel: ParseViewModel = viewModel()
) {
    // Collecting the store's version as state makes this composable recompose on every new value,
    // so a style change swaps the displayed screen at once.
    val version by AppStyleVersionStore.version.collectAsState()
    when (version) {
        // The classic screen receives homeModel but not onDelete.
        AppStyleVersion.CLASSIC -> HomeScreen(
            onSelect = onSelect,
            onIdChanged = onIdChanged,
            onRefresh = onRefresh,
            onOpen = onOpen,
            homeModel = homeModel,
            parseModel = parseModel
        )
        // The V2 screen receives onDelete but not homeModel; both branches share the same
        // parseModel instance.
        AppStyleVersion.V2 -> HomeV2Screen(
            onSelect = onSelect,
            onIdChanged = onIdChanged,
            onRefresh = onRefresh,
            onOpen = onOpen,
            onDelete = onDelete,
            parseModel = parseModel
        )
    }
}
