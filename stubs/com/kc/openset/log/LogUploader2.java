// Stand-in for com.kc.openset.log.LogUploader2 of the OSET ad SDK (not to be had): the usage log goes to the OSET
// server, which can't be had; the stand-in writes it to the Android log.
package com.kc.openset.log;

import android.util.Log;

import com.kc.openset.bean.OSETLogUploadBean;

public final class LogUploader2 {
    private LogUploader2() {
    }

    public static void upload(OSETLogUploadBean bean) {
        Log.d("OSETLog", bean.getLogType() + " " + bean.getPosId());
    }
}
