package net.vallara.goldeneye.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

import net.vallara.ads.common.utils.AcbContentProviderUtils;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.AcbParser;

import org.json.JSONObject;

/**
 * Holds the one stored copy of each named ad config, in the provider's process, so every process
 * of the app reads the same. AcbAdConfigManager reaches it through ContentResolver.call; every
 * write notifies the content URI of the config name, which makes each AcbAdConfig reload.
 */
public class AcbAdConfigProvider extends ContentProvider {
    static final String METHOD_INIT = "init";
    static final String METHOD_GET = "get";
    static final String METHOD_PUT = "put";
    static final String METHOD_REFRESH = "refresh";
    static final String METHOD_RELOAD = "reload";

    // The ad config as JSON text: the "Data" section of the asset named like the config.
    static final String KEY_CONFIG = "config";
    // Placement settings given by the app (AcbAdConfig's jsonConfig), as JSON text.
    static final String KEY_CONFIG_JSON = "configJson";
    static final String KEY_CLEAR_CACHE = "clearCache";

    private SharedPreferences preferences;

    public static Uri getContentUri(Context context) {
        return AcbContentProviderUtils.getProviderBaseUri(context, AcbAdConfigProvider.class);
    }

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences("goldeneye_ad_config", Context.MODE_PRIVATE);
        return true;
    }

    /**
     * arg is the config name. "get" answers every value stored for it; the other methods write
     * and then notify.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        // Stored keys are "<name>/<key>" in one preferences file, and the slash keeps names apart:
        // a config "a" never matches keys of a config "ab". Because call is synchronized, init's
        // contains check and its write cannot interleave with another call.
        String prefix = arg + "/";
        Bundle result = new Bundle();
        if (METHOD_GET.equals(method)) {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!entry.getKey().startsWith(prefix)) {
                    continue;
                }
                String key = entry.getKey().substring(prefix.length());
                // Integers keep their type, and any other stored value is answered as its text.
                if (entry.getValue() instanceof Integer) {
                    result.putInt(key, (Integer) entry.getValue());
                } else {
                    result.putString(key, String.valueOf(entry.getValue()));
                }
            }
            return result;
        }

        // Reload writes nothing. The empty editor is still committed, and the code falls through
        // to the notify, so a reload only makes the observers read again.
        SharedPreferences.Editor editor = preferences.edit();
        if (METHOD_INIT.equals(method)) {
            // The shipped config is stored once; later starts keep the stored copy.
            if (!preferences.contains(prefix + KEY_CONFIG)) {
                storeShippedConfig(editor, arg);
            }
            putValues(editor, prefix, extras);
        } else if (METHOD_REFRESH.equals(method)) {
            // The removal and the following put share one editor. If the asset has a "Data"
            // section, its put replaces the removal. If it has none, the stored config is dropped.
            if (extras != null && extras.getBoolean(KEY_CLEAR_CACHE)) {
                editor.remove(prefix + KEY_CONFIG);
            }
            storeShippedConfig(editor, arg);
        } else if (METHOD_PUT.equals(method)) {
            putValues(editor, prefix, extras);
        } else if (!METHOD_RELOAD.equals(method)) {
            // Unknown methods neither commit nor notify.
            return null;
        }
        // commit writes synchronously, so the values are stored before observers hear of them and
        // before call returns.
        editor.commit();

        // Only observers of this config name's URI are told.
        getContext().getContentResolver().notifyChange(
                AcbContentProviderUtils.getProviderUriForPath(getContext(), AcbAdConfigProvider.class, arg), null);
        return result;
    }

    /**
     * The SDK's own copy of the config is the asset named like the config; its "Data" section
     * becomes the stored config. Without such an asset the stored copy stays as it is.
     */
    private void storeShippedConfig(SharedPreferences.Editor editor, String configName) {
        Map<String, ?> data = AcbMapUtils.getMap(AcbParser.parse(getContext().getAssets(), configName), "Data");
        if (data != null) {
            editor.putString(configName + "/" + KEY_CONFIG, new JSONObject(data).toString());
        }
    }

    private void putValues(SharedPreferences.Editor editor, String prefix, Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Integer) {
                editor.putInt(prefix + key, (Integer) value);
            } else if (value == null || TextUtils.isEmpty(value.toString())) {
                editor.remove(prefix + key);
            } else {
                editor.putString(prefix + key, value.toString());
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
