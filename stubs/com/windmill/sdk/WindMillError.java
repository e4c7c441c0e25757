// Stand-in for com.windmill.sdk.WindMillError of the WindMill (ToBid) mediation SDK, which no registry serves:
// an error code with its message, and the constants the OSET custom adapters use.
package com.windmill.sdk;

public class WindMillError {
    public static final WindMillError ERROR_AD_PLAY = new WindMillError(600100, "ad play error");
    public static final WindMillError ERROR_AD_ADAPTER_LOAD = new WindMillError(600101, "adapter load error");
    public static final WindMillError ERROR_AD_ADAPTER_PLAY = new WindMillError(600102, "adapter play error");

    private final int errorCode;
    private String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
