/*
 * Holds Compose-observable state for redeeming a code and for a paged, status-filtered list of
 * redemption records loaded through MarketplaceRepository. redeem checks the input, submits it,
 * and on success marks the records stale so the next ensureRecordsLoaded fetches them again.
 * loadRecords replaces the list with page 1, loadMoreRecords appends the next page, and
 * selectFilter cancels a running first-page load before reloading. The loading flags in
 * recordState decide which of these calls may start.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class RedeemCodeV2ViewModel : ViewModel() {
    /**
     * Used for both first-page loads and appended pages.
     */
    private val pageSize = 20

    var isSubmitting by mutableStateOf(false)
        private set

    var latestMessage by mutableStateOf<String?>(null)
        private set

    var recordState by mutableStateOf(RedeemCodeV2RecordState())
        private set

    /**
     * Set only after a successful first-page load. A successful redeem and selectFilter reset it
     * so ensureRecordsLoaded fetches again.
     */
    private var recordInitialized = false

    /**
     * Tracks only first-page loads, so selectFilter can cancel them. loadMoreRecords jobs are not
     * stored here.
     */
    private var recordLoadJob: Job? = null

    fun consumeMessage() {
        latestMessage = null
    }

    fun redeem(code: String, onSuccess: () -> Unit) {
        val normalizedCode = code.trim()
        if (normalizedCode.isBlank()) {
            latestMessage = "请输入兑换码"
            return
        }
        if (!UserSession.isLoggedIn) {
            latestMessage = "请先登录后再兑换"
            return
        }
        // A second tap while a request is running is ignored, but the validation messages above
        // still update.
        if (isSubmitting) return

        viewModelScope.launch {
            isSubmitting = true
            val result = MarketplaceRepository.redeemCode(normalizedCode)
            if (result.success) {
                onSuccess()
                latestMessage = result.data?.getSuccessMessage()
                    ?: "兑换成功，奖励已发放到账户中"
                MarketplaceRepository.refreshUserInfo()
                // Marks the records stale instead of reloading them now.
                recordInitialized = false
            } else {
                latestMessage = result.message?.takeIf { it.isNotBlank() } ?: "兑换失败"
            }
            isSubmitting = false
        }
    }

    fun ensureRecordsLoaded() {
        // Skips the load when records are already loaded or a first load is running. An ongoing
        // refresh is caught by the guard in loadRecords.
        if (!recordInitialized && !recordState.isLoadingInitial) {
            loadRecords(refresh = true)
        }
    }

    fun selectFilter(useStatus: Int) {
        // Reselecting the current filter does nothing, so the list is not cleared.
        if (recordState.selectedUseStatus == useStatus) return
        recordLoadJob?.cancel()
        // The flags are cleared here because the cancelled job never resets them. Without this,
        // loadRecords below would return early.
        recordState = recordState.copy(
            selectedUseStatus = useStatus,
            isLoadingInitial = false,
            isRefreshing = false,
            items = emptyList(),
            page = 1,
            totalPages = 1
        )
        recordInitialized = false
        loadRecords(refresh = true)
    }

    fun loadRecords(refresh: Boolean = false) {
        // Only one first-page load runs at a time. A call made during one is dropped.
        if (recordState.isLoadingInitial || recordState.isRefreshing) return
        recordLoadJob = viewModelScope.launch {
            recordState = recordState.copy(
                isLoadingInitial = !refresh,
                isRefreshing = refresh,
                errorMessage = null
            )
            val result = MarketplaceRepository.getRedeemCodeLog(
                page = 1,
                pageSize = pageSize,
                useStatus = recordState.selectedUseStatus
            )
            // If selectFilter cancelled this job during the request, stop here so records for the
            // old filter are not written.
            ensureActive()
            if (result.success) {
                val payload = result.data
                recordInitialized = true
                recordState = recordState.copy(
                    items = payload?.list.orEmpty(),
                    isLoadingInitial = false,
                    isRefreshing = false,
                    errorMessage = null,
                    page = payload?.page ?: 1,
                    totalPages = (payload?.total_pages ?: 1).coerceAtLeast(1)
                )
            } else {
                recordState = recordState.copy(
                    items = if (refresh) recordState.items else emptyList(),
                    isLoadingInitial = false,
                    isRefreshing = false,
                    errorMessage = result.message?.takeIf { it.isNotBlank() } ?: "加载失败"
                )
            }
        }
    }

    fun loadMoreRecords() {
        if (
            recordState.isLoadingMore ||
            recordState.isLoadingInitial ||
            recordState.isRefreshing ||
            recordState.page >= recordState.totalPages
        ) {
            return
        }

        viewModelScope.launch {
            // On page 2 this requests 3, and 3 is stored if the response has no page.
            val nextPage = recordState.page + 1
            recordState = recordState.copy(isLoadingMore = true, errorMessage = null)
            val result = MarketplaceRepository.getRedeemCodeLog(
                page = nextPage,
                pageSize = pageSize,
                useStatus = recordState.selectedUseStatus
            )
            if (result.success) {
                val payload = result.data
                recordState = recordState.copy(
                    items = recordState.items + payload?.list.orEmpty(),
                    isLoadingMore = false,
                    page = payload?.page ?: nextPage,
                    totalPages = (payload?.total_pages ?: recordState.totalPages).coerceAtLeast(1),
                    errorMessage = null
                )
            } else {
                // page is left unchanged, so the next call retries the same page.
                recordState = recordState.copy(
                    isLoadingMore = false,
                    errorMessage = result.message?.takeIf { it.isNotBlank() } ?: "加载失败"
                )
            }
        }
    }
}
