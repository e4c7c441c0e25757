// Stand-in for device.identity.DeviceIdFetcher, the device-id reader that DeviceIdManager uses (it ships with a vendor
// SDK that can't be had): it reads the device's Android id (Settings.Secure.ANDROID_ID) and hands it to the callback.
package device.identity;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdFetcher {

    public interface IdCallback {
        void onIdReceived(String id);
    }

    private final IdCallback callback;

    public DeviceIdFetcher(IdCallback callback) {
        this.callback = callback;
    }

    public void fetch(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            callback.onIdReceived(id);
        }
    }
}
