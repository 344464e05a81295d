package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.velretix.contacts.MyApplication;

/**
 * The import settings that the screens keep: the nickname prefix and the suffix index, and whether the
 * privacy consent was revoked.
 */
public final class ScreeningPrefs {

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getContext().getSharedPreferences("screening", Context.MODE_PRIVATE);
    }

    /**
     * The nickname prefix. The home screen's button and both import dialogs offer it (each with 了解昵称前缀),
     * so the three pairs below keep it under one key.
     */
    public static String getNicknamePrefix() {
        return prefs().getString("nicknamePrefix", "");
    }

    public static void setNicknamePrefix(String value) {
        prefs().edit().putString("nicknamePrefix", value).apply();
    }

    public static String getNamePrefix() {
        return getNicknamePrefix();
    }

    public static void setNamePrefix(String value) {
        setNicknamePrefix(value);
    }

    public static String getPrefix() {
        return getNicknamePrefix();
    }

    public static void setPrefix(String value) {
        setNicknamePrefix(value);
    }

    /**
     * The name suffix field picked on the screening screen; -1 (no suffix) until one is picked.
     */
    public static int getSuffixIndex() {
        return prefs().getInt("suffixIndex", -1);
    }

    public static void setSuffixIndex(int value) {
        prefs().edit().putInt("suffixIndex", value).apply();
    }

    /**
     * How many contacts the last Excel import added.
     */
    public static void saveImportedCount(int count) {
        prefs().edit().putInt("importedCount", count).apply();
    }

    /**
     * Records that the privacy consent was revoked; false when it could not be written.
     */
    public static boolean saveRevoke() {
        return prefs().edit().putBoolean("privacyRevoked", true).commit();
    }
}
