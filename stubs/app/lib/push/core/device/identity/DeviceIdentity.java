/*
 * Stand-in for the push library's DeviceIdentity, which no registry serves: the ids PushManager sends
 * to the push server. The udid is a random UUID made on first use and kept in the app's preferences.
 */
package lib.push.core.device.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.app.App;

import java.util.UUID;

public class DeviceIdentity {

    public static synchronized String getUdid() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences("deviceIdentity", Context.MODE_PRIVATE);
        String udid = preferences.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("udid", udid).commit();
        }
        return udid;
    }

    /** The id the push server knows this app by. */
    public static String getAppId() {
        return App.getInstance().getPackageName();
    }
}
