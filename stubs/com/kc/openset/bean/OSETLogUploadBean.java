// Stand-in for com.kc.openset.bean.OSETLogUploadBean of the OSET ad SDK (not to be had): one usage log entry.
package com.kc.openset.bean;

import com.kc.openset.constant.LogUploadType;

public class OSETLogUploadBean {
    private String posId;
    private LogUploadType logType;

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public LogUploadType getLogType() {
        return logType;
    }

    public void setLogType(LogUploadType logType) {
        this.logType = logType;
    }
}
