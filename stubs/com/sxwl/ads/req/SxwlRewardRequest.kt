// Stand-in for the com.sxwl.ads SDK's reward request (see com/sxwl/ads/SxwlReward.kt).
package com.sxwl.ads.req

class SxwlRewardRequest(val pid: String, val userId: String, val extra: Map<String, String>?)
