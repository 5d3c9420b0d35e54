package app.abtest.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.abtest.AbUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id (gaid), read once. Blocks, so it is not called on the main thread.
 */
public class DeviceIdentifier {

    private static DeviceIdentifier instance;

    /**
     * null when Google Play services gave no id.
     */
    @Nullable
    public String gaid;

    private DeviceIdentifier(@NonNull Context context) {
        try {
            gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            AbUtils.log.e(Log.getStackTraceString(e));
        }
    }

    @NonNull
    public static synchronized DeviceIdentifier getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new DeviceIdentifier(context);
        }
        return instance;
    }
}
