/*
 * Passes the activity and ad id straight to AdManager.loadAndShow.
 */
package com.example.hutaoappv1.ui.screens

import android.app.Activity
import com.example.hutaoappv1.ad.AdManager

fun loadAndShowAd(activity: Activity, guanggaoId: String) {
    AdManager.loadAndShow(activity, guanggaoId)
}
