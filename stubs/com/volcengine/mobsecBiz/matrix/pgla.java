// Stand-in for com.volcengine.mobsecBiz.matrix.pgla of the Volcengine mobile-security SDK (not to be had): the report
// hook DeviceIdManager calls when the device-id fetcher fails. Its arguments are opaque (obfuscated); the stand-in
// reads none of them and reports nothing.
package com.volcengine.mobsecBiz.matrix;

public final class pgla {
    private pgla() {
    }

    public static Object a(int a, int b, long c, String d, byte[] e) {
        return null;
    }
}
