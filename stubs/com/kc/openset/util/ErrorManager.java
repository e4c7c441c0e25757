// Stand-in for com.kc.openset.util.ErrorManager of the OSET ad SDK (not to be had): error reports go to the OSET
// server, which can't be had; the stand-in keeps them, newest last, as "code|content|posId".
package com.kc.openset.util;

import java.util.ArrayList;
import java.util.List;

public final class ErrorManager {
    private static final List<String> reports = new ArrayList<>();

    private ErrorManager() {
    }

    public static synchronized void requestErrorMessage(String code, String content, String posId) {
        reports.add(code + "|" + content + "|" + posId);
    }

    public static synchronized List<String> reported() {
        return new ArrayList<>(reports);
    }
}
