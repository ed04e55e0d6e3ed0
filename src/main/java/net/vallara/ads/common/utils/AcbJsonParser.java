/*
 * Turns a byte stream into plain Java values read from JSON: objects become insertion-ordered
 * maps, arrays become lists, numbers become Integer or Double, and strings and Booleans stay as
 * they are. parseMap is the only entry point. parseInput first checks for a fixed seven-byte
 * header; when it is present, the rest of the stream is AES-decrypted and then inflated before
 * reading, and otherwise the stream is read as plain JSON. readValue, readObject and readArray
 * recurse over one shared JsonReader and drop JSON nulls.
 */
package net.vallara.ads.common.utils;

import android.annotation.SuppressLint;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public final class AcbJsonParser {
    private static byte[] header;

    static {
        // Marker compared byte for byte with the start of the input; only an exact match of all
        // seven bytes selects the encrypted path.
        header = new byte[]{65, 67, 66, 74, 65, 1, 0};
    }

    private AcbJsonParser() {
    }

    /**
     * Returns the parsed top-level value, or null when reading or parsing throws.
     */
    @SuppressLint({"UseValueOf"})
    private static Object parseInput(InputStream inputStream) {
        try {
            byte[] bytes = new byte[header.length];
            // One read may return fewer than seven bytes, and -1 at end of stream is clamped to 0
            // so the push-back below gets a valid length; an empty stream gives an empty prefix,
            // the reader then fails, and the result is null.
            int read = Math.max(inputStream.read(bytes), 0);
            if (bytesEqual(bytes, header)) {
                // The header bytes are already consumed, so decryption starts at the byte after
                // them.
                inputStream = inflate(decrypt(inputStream));
            } else {
                // Puts back exactly the bytes already taken, so plain JSON is read from its first
                // byte.
                inputStream = new SequenceInputStream(new ByteArrayInputStream(bytes, 0, read), inputStream);
            }
            try {
                return readValue(new JsonReader(new InputStreamReader(inputStream, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        } catch (IOException e) {
            return null;
        } catch (HSJsonParserException e) {
            return null;
        }
    }

    /**
     * Keys keep their input order, and a repeated key replaces the earlier value in its first
     * position; keys whose value is null or unreadable are left out, so {"a":null,"b":1} gives
     * {b=1}.
     */
    private static Map readObject(JsonReader jsonReader) throws IOException, HSJsonParserException {
        Map linkedHashMap = new LinkedHashMap();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            Object value = readValue(jsonReader);
            if (value != null) {
                linkedHashMap.put(nextName, value);
            }
        }
        jsonReader.endObject();
        return linkedHashMap;
    }

    private static boolean bytesEqual(byte[] bytes, byte[] other) {
        if (bytes.length != other.length) {
            return false;
        }
        for (int i = 0; i < other.length; i++) {
            if (bytes[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    private static InputStream decrypt(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        String obj = "Iu[Ki}96TZp]pri/";
        // Builds the key by reordering the literal's four 4-character blocks as second, first,
        // fourth, third; the 16 ASCII characters give a 16-byte AES key.
        obj = new StringBuilder().append(obj.subSequence(4, 8)).append(obj.subSequence(0, 4)).append(obj.subSequence(12, 16)).append(obj.subSequence(8, 12)).toString();
        try {
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // Mode 2 is Cipher.DECRYPT_MODE; the returned stream decrypts lazily as it is read.
            instance.init(2, new SecretKeySpec(obj.getBytes("UTF-8"), "AES"));
            return new CipherInputStream(inputStream, instance);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint({"UseValueOf"})
    private static Object readValue(JsonReader jsonReader) throws IOException, HSJsonParserException {
        // Peeks without consuming, so each branch reads the whole value itself.
        JsonToken peek = jsonReader.peek();
        switch (peek) {
            case BOOLEAN:
                return Boolean.valueOf(jsonReader.nextBoolean());
            case STRING:
                return jsonReader.nextString();
            case NUMBER:
                // Read as text so it can be tried as an int first: "42" gives Integer 42, while
                // "1.5" and "3000000000" (beyond int range) fail that parse and give Double 1.5
                // and 3.0E9.
                String nextString = jsonReader.nextString();
                try {
                    return Integer.valueOf(Integer.parseInt(nextString));
                } catch (NumberFormatException e) {
                    try {
                        return Double.valueOf(Double.parseDouble(nextString));
                    } catch (NumberFormatException e2) {
                        // Returning null makes the enclosing object or array drop the value.
                        return null;
                    }
                }
            case BEGIN_ARRAY:
                return readArray(jsonReader);
            case BEGIN_OBJECT:
                return readObject(jsonReader);
            case NULL:
                // Read as null, which the caller leaves out.
                jsonReader.nextNull();
                return null;
            default:
                // NAME and END tokens end the whole parse; parseInput turns this exception into
                // null.
                throw new HSJsonParserException("Invalid jsonToke : " + peek);
        }
    }

    private static InputStream inflate(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        // The decrypted bytes must be zlib-format deflate data, because a default Inflater expects
        // the zlib header.
        return new InflaterInputStream(inputStream, new Inflater());
    }

    /**
     * Null and unreadable elements are skipped, so [1,null,2] gives [1, 2] and later indexes
     * shift.
     */
    private static List readArray(JsonReader jsonReader) throws IOException, HSJsonParserException {
        List arrayList = new ArrayList();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            Object value = readValue(jsonReader);
            if (value != null) {
                arrayList.add(value);
            }
        }
        jsonReader.endArray();
        return arrayList;
    }

    public static Map<String, Object> parseMap(InputStream inputStream) {
        Object parsed = parseInput(inputStream);
        // A top-level array, string or number, or any failure, also gives an empty map, so callers
        // never receive null.
        if (parsed == null || !(parsed instanceof Map)) {
            return new LinkedHashMap();
        }
        return (Map) parsed;
    }

    /**
     * Checked exception used only to abort the parse on a token that cannot start a value.
     */
    private static class HSJsonParserException extends Exception {
        HSJsonParserException(String message) {
            super(message);
        }
    }
}
