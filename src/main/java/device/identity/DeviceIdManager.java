/*
 * Keeps one process-wide device id: the first getInstance call builds the instance and may start
 * an asynchronous fetch whose callback stores the id, and getDeviceId returns sharedId when set,
 * else that fetched id or null.
 */
package device.identity;

import android.content.Context;
import android.os.Build;

public final class DeviceIdManager {
    private static volatile DeviceIdManager instance;
    private String deviceId = null;
    private DeviceIdFetcher fetcher;
    public static volatile boolean enabled = true;
    // 分享的设备Id
    public static String sharedId = null;
    private DeviceIdManager(Context context) {
        try {
            fetcher = new DeviceIdFetcher(new DeviceIdFetcher.IdCallback() {
                @Override
                public final void onIdReceived(String id) {
                    // Until this callback runs, deviceId stays null.
                    deviceId = id;
                }
            });
            // Only fetch on API level 32 and below
            if (enabled && Build.VERSION.SDK_INT<=32){
                fetcher.fetch(context);
            }
        } catch (Throwable e) {
            // Any Throwable from setup is caught here, so construction still succeeds.
            com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "26aafd",new byte[]{44,33,17});
        }

    }

    public static DeviceIdManager getInstance(Context context){
        // Only the first call's context is used; later contexts are ignored.
        if(instance == null){
            synchronized (DeviceIdManager.class){
                if(instance == null){
                    instance = new DeviceIdManager(context);
                }
            }
        }
        return instance;
    }
        public String getDeviceId(){// 优先返回共享的设备id
        if(sharedId != null){
            return sharedId;
        }
        return deviceId;
        }
}
