// Stand-in for the com.sxwl.ads SDK's error bean (see com/sxwl/ads/SxwlReward.kt).
package com.sxwl.ads.bean

class SxwlError(val code: Int, val msg: String?)
