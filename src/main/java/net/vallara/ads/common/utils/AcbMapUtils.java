package net.vallara.ads.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads values from nested config maps by a path of keys. The opt* calls give their fallback for a
 * null map, a missing path or a value of another type; the get* calls throw instead.
 */
public class AcbMapUtils {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Walks one key per level. With no keys the map itself comes back; a null map, or a non-map
     * partway along the path, gives null.
     */
    private static Object find(Map<String, ?> map, String... keys) {
        Object value = map;
        for (String key : keys) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private static <T> T require(Class<T> type, Map<String, ?> map, String... keys) {
        Object value = find(map, keys);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " at " + String.join("/", keys));
        }
        return type.cast(value);
    }

    /**
     * A present value of any type counts, even one the typed getters reject.
     */
    public static boolean exists(Map<String, ?> map, String... keys) {
        return find(map, keys) != null;
    }

    public static boolean getBoolean(Map<String, ?> map, String... keys) {
        return require(Boolean.class, map, keys);
    }

    public static boolean optBoolean(Map<String, ?> map, boolean defaultValue, String... keys) {
        Object value = find(map, keys);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static Date getDate(Map<String, ?> map, String... keys) {
        Object value = find(map, keys);
        if (value instanceof Date) {
            return (Date) value;
        }
        // A number is taken as milliseconds since the epoch.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            // The longer pattern goes first. parse(String) may stop before the end of the text, so
            // the date-only pattern would accept a full timestamp and drop its time.
            for (String format : DATE_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse((String) value);
                } catch (ParseException ignored) {
                }
            }
        }
        throw new IllegalArgumentException("no Date at " + String.join("/", keys));
    }

    public static Date optDate(Map<String, ?> map, Date defaultValue, String... keys) {
        try {
            return getDate(map, keys);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static float getFloat(Map<String, ?> map, String... keys) {
        return require(Number.class, map, keys).floatValue();
    }

    public static float optFloat(Map<String, ?> map, float defaultValue, String... keys) {
        Object value = find(map, keys);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    /**
     * A fractional value is cut toward zero: 2.7 gives 2, and -2.7 gives -2.
     */
    public static int getInteger(Map<String, ?> map, String... keys) {
        return require(Number.class, map, keys).intValue();
    }

    public static int optInteger(Map<String, ?> map, int defaultValue, String... keys) {
        Object value = find(map, keys);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * Unlike the other get* calls, getList and getMap give null instead of throwing on a missing
     * path or a value of another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, ?> map, String... keys) {
        Object value = find(map, keys);
        return value instanceof List ? (List<T>) value : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(Map<String, ?> map, String... keys) {
        Object value = find(map, keys);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    public static String getString(Map<String, ?> map, String... keys) {
        return require(String.class, map, keys);
    }

    public static String optString(Map<String, ?> map, String defaultValue, String... keys) {
        Object value = find(map, keys);
        return value instanceof String ? (String) value : defaultValue;
    }
}
