package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.velretix.contacts.MyApplication;

/**
 * The import settings that the screens keep: nickname prefix, name prefix, number prefix and suffix
 * index, and whether the privacy consent was revoked.
 */
public final class ScreeningPrefs {

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getContext().getSharedPreferences("screening", Context.MODE_PRIVATE);
    }

    public static String getNicknamePrefix() {
        return prefs().getString("nicknamePrefix", "");
    }

    public static void setNicknamePrefix(String value) {
        prefs().edit().putString("nicknamePrefix", value).apply();
    }

    /**
     * Records that the privacy consent was revoked; false when it could not be written.
     */
    public static boolean saveRevoke() {
        return prefs().edit().putBoolean("privacyRevoked", true).commit();
    }
}
