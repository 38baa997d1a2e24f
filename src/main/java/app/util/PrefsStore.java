package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.huimee.dabaoapp.app.MyApplication;

/**
 * The app's SharedPreferences.
 */
public class PrefsStore {

    public static final String NAME = "jytx_prefs";

    private static PrefsStore instance;
    private SharedPreferences preferences;

    private PrefsStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore(MyApplication.getInstance());
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
