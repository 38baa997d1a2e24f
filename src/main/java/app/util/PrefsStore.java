/*
 * A singleton that fetches the named private preferences from the Application on every call; reads
 * default to an empty string, and writes are applied asynchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.huimee.dabaoapp.app.MyApplication;

/**
 * The app's SharedPreferences.
 */
public class PrefsStore {

    public static final String NAME = "jytx_prefs";

    private static final PrefsStore instance = new PrefsStore();

    public static PrefsStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return MyApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as an empty string, never null.
        return preferences().getString(key, "");
    }

    public void putInt(String key, int value) {
        // apply writes to disk in the background, but later reads in this process already see the
        // value.
        preferences().edit().putInt(key, value).apply();
    }
}
