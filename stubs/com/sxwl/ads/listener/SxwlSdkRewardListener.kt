// Stand-in for the com.sxwl.ads SDK's reward listener (see com/sxwl/ads/SxwlReward.kt).
package com.sxwl.ads.listener

import com.sxwl.ads.SxwlAdRewardVerify
import com.sxwl.ads.bean.SxwlError

interface SxwlSdkRewardListener {
    fun onLoadSuccess(pid: String?)
    fun onLoadError(error: SxwlError?, pid: String?)
    fun onPlayStart()
    fun onPlayEnd()
    fun onPlayError(error: SxwlError?, pid: String?)
    fun onClicked()
    fun onGetRewarded(transId: String?, rewardVerify: SxwlAdRewardVerify?)
    fun onClosed()
}
