/*
 * Reads the Android ID through the App context and the model name from Build. App must have been
 * created before getDeviceId is called.
 */
package app.network;

import android.os.Build;
import android.provider.Settings;

import com.brinotra.tvonline.App;

/** The device id and name the link API asks for. */
public class DeviceInfoProvider {
    public static String getDeviceId() {
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
