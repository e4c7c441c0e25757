/*
 * Screen for entering a redeem code and browsing one's redeem records. All data and actions go
 * through RedeemCodeV2ViewModel: the screen reads isSubmitting, latestMessage and recordState, and
 * calls redeem, selectFilter, ensureRecordsLoaded and loadMoreRecords. Records load when the
 * screen first appears and again whenever a submit finishes, and the next page is asked for once
 * the last row is composed. Colours come from a light or dark palette chosen from the app's stored
 * theme mode.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.marketplace.RedeemCodeLogItem
import com.example.hutaoappv1.ui.theme.AppThemeMode
import com.example.hutaoappv1.ui.theme.AppThemeModeStore

/** Redeem a code, then the records of one's redeemed codes with a success/failure filter. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RedeemCodeV2Screen(viewModel: RedeemCodeV2ViewModel, onBack: () -> Unit) {
    val theme = rememberRedeemCodeV2Theme()
    val state = viewModel.recordState
    // The typed code lives only in this composable; redeem's callback empties it.
    var code by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Each finished submit leaves the records stale, so they load again once it ends.
    LaunchedEffect(viewModel.isSubmitting) { if (!viewModel.isSubmitting) viewModel.ensureRecordsLoaded() }
    // Keyed on the message itself, so each new non-null message gives one toast, after which
    // consumeMessage hands it back to the view model.
    LaunchedEffect(viewModel.latestMessage) {
        viewModel.latestMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(theme.backgroundGradient))) {
        TopAppBar(
            title = { Text("兑换码", color = theme.primaryText) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = theme.primaryText) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = theme.headerButtonFill)
        )
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("请输入兑换码") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = { viewModel.redeem(code) { code = "" } },
                enabled = !viewModel.isSubmitting,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            ) { Text(if (viewModel.isSubmitting) "兑换中..." else "立即兑换") }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            // Filter values passed to selectFilter are -1 for all, 1 for successful and 0 for
            // failed; the button whose value equals selectedUseStatus is drawn in the accent
            // colour.
            listOf(-1 to "全部", 1 to "成功", 0 to "失败").forEach { (status, label) ->
                TextButton(onClick = { viewModel.selectFilter(status) }) {
                    Text(label, color = if (state.selectedUseStatus == status) theme.accent else theme.secondaryText)
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            if (state.items.isEmpty()) {
                item {
                    Text(
                        state.errorMessage ?: if (state.isLoadingInitial || state.isRefreshing) "加载中..." else "暂无兑换记录",
                        color = theme.tertiaryText,
                        modifier = Modifier.padding(vertical = 24.dp)
                    )
                }
            }
            items(state.items.size) { index ->
                if (index == state.items.lastIndex && state.page < state.totalPages && !state.isLoadingMore) {
                    LaunchedEffect(state.items.size) { viewModel.loadMoreRecords() }
                }
                RedeemCodeV2RecordRow(state.items[index])
            }
        }
    }
}

/** One redeem record: batch, code, reward, status and time. */
@Composable
fun LazyItemScope.RedeemCodeV2RecordRow(item: RedeemCodeLogItem) {
    val theme = rememberRedeemCodeV2Theme()
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Column(Modifier.weight(1f)) {
            Text(item.displayBatchName, color = theme.primaryText, fontWeight = FontWeight.Medium)
            Text(item.redeem_code, color = theme.secondaryText, fontSize = 13.sp)
            // Successful records show their reward and failed ones show the reason.
            Text(if (item.isSuccess) item.displayRewardText else item.reason, color = theme.tertiaryText, fontSize = 12.sp)
            Text(item.createtime, color = theme.tertiaryText, fontSize = 12.sp)
        }
        // The status is drawn in the accent colour only for successful records.
        Text(item.displayStatusText, color = if (item.isSuccess) theme.accent else theme.tertiaryText)
    }
}

@Composable
private fun rememberRedeemCodeV2Theme(): RedeemCodeV2Theme {
    // Reads the stored theme mode as state, so a mode change recomposes the screen. SYSTEM follows
    // the device's dark setting, and remember(dark) builds the palette again only when the
    // light-or-dark answer changes.
    val mode by AppThemeModeStore.mode.collectAsState()
    val dark = when (mode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    return remember(dark) { if (dark) RedeemCodeV2Theme.dark() else RedeemCodeV2Theme.light() }
}

/**
 * viewModel() takes the view model from the current ViewModelStoreOwner, so it survives
 * recomposition; back pops this route.
 */
data object RedeemCodeV2Route : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = RedeemCodeV2Screen(viewModel(), nav::pop)
}
