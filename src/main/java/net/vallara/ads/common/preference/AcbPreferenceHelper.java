package net.vallara.ads.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.Utils;

/**
 * This class allows access to the Preference.
 */
public class AcbPreferenceHelper {

    /**
     * volatile so the double-checked read in getDefault never sees a half-built instance.
     */
    private static volatile AcbPreferenceHelper instance;

    private static final String logTag = "AcbPreferenceHelper";

    private SharedPreferences preferences;

    private AcbPreferenceHelper(Context context) {
        // The file name includes the process name, so each process of the app keeps its own
        // default preferences.
        preferences = context.getSharedPreferences("goldeneye_pre_" + Utils.getProcessName(context), Context.MODE_PRIVATE);
    }

    private AcbPreferenceHelper(String preferencesName) {
        preferences = AcbApplicationHelper.getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Creates a preference stored under the given file name.
     *
     * @param preferencesName the name of the preferences file.
     * @return the preference.
     */
    public static AcbPreferenceHelper create(String preferencesName) {
        // Returns a new helper on every call; helpers for the same name read and write the same
        // file.
        return new AcbPreferenceHelper(preferencesName);
    }

    /**
     * Gets the default preference.
     *
     * @return the default preference.
     */
    public static AcbPreferenceHelper getDefault() {
        if (instance == null) {
            synchronized (AcbPreferenceHelper.class) {
                if (instance == null) {
                    // The second null check stops two threads that passed the first one from both
                    // creating an instance.
                    instance = new AcbPreferenceHelper(AcbApplicationHelper.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Clears the preference
     */
    public void clear() {
        // Clears only this helper's file. apply writes to disk in the background; reads in this
        // process see the change at once.
        preferences.edit().clear().apply();
    }

    /**
     * Checks whether a key exists in the preference.
     *
     * @param key the key
     * @return true if the key exists, false otherwise
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Gets the boolean data with the specified key from the preference
     *
     * @param key          the key
     * @param defaultValue the return value to give if there's no value with such key
     * @return the boolean value
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        // The defaultValue is also returned when no value is stored for the key.
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Gets the float data with the specified key from the preference
     *
     * @param key          the key
     * @param defaultValue the return value to give if there's no value with such key
     * @return the float value
     */
    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Gets the int data with the specified key from the preference
     *
     * @param key          the key
     * @param defaultValue the return value to give if there's no value with such key
     * @return the int value
     */

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Gets the long data with the specified key from the preference
     *
     * @param key          the key
     * @param defaultValue the return value to give if there's no value with such key
     * @return the long value
     */
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Gets the string data with the specified key from the preference.
     *
     * @param key          the key.
     * @param defaultValue the return value to give if there's no value with such key.
     * @return the string value.
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Puts the boolean data into the preference.
     *
     * @param key   the key.
     * @param value the boolean value.
     */
    public void putBoolean(String key, boolean value) {
        // All put and remove calls use apply, so a failed disk write is not reported to the
        // caller.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Puts the float data into the preference.
     *
     * @param key   the key.
     * @param value the float value.
     */
    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * Puts the int data into the preference.
     *
     * @param key   the key.
     * @param value the int value.
     */
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Puts the long data into the preference.
     *
     * @param key   the key.
     * @param value the long value.
     */
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Puts the string data into the preference.
     *
     * @param key   the key.
     * @param value the string value.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }


    /**
     * Removes data with the key from the preference.
     *
     * @param key the key.
     */
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
