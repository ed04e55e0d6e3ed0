package net.vallara.ads.common.json2view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a node's "properties" array: {"name": ..., "type": ..., "value": ...}. The value
 * is parsed by its type when the entry is read; an entry with a missing name, an unknown type or a
 * value its type cannot parse is reported and is not valid. Images and fonts are paths relative to
 * the theme folder and are loaded when the property is applied.
 */
class DynamicProperty {
    enum Type {
        STRING, COLOR, DIMEN, INTEGER, FLOAT, BOOLEAN, REF, IMAGE, FONT
    }

    private final FilePathInfo filePathInfo;
    private final String json;
    private String name;
    private Type type;
    private boolean valid;

    private String stringValue;
    private int intValue;
    private float floatValue;
    private boolean booleanValue;
    /**
     * Unit of a DIMEN value, one of TypedValue.COMPLEX_UNIT_PX, _DIP and _SP.
     */
    private int dimenUnit;
    /**
     * File of an IMAGE or FONT value, inside the theme folder.
     */
    private FilePathInfo file;

    DynamicProperty(FilePathInfo filePathInfo, JSONObject json) {
        this.filePathInfo = filePathInfo;
        // The JSON text is kept only for error messages.
        this.json = json.toString();

        // A missing name becomes "", which marks the entry invalid below.
        name = json.optString("name", "");
        String typeName = json.optString("type", "");
        try {
            // Types are case-insensitive, so "dimen" gives DIMEN. A missing type is "", and
            // valueOf rejects it.
            type = Type.valueOf(typeName.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            type = null;
        }
        if (name.length() == 0 || type == null) {
            // A missing name is reported the same way as a bad type.
            DynamicErrorLogger.logInvalidType(this);
            return;
        }

        try {
            parseValue(json);
            // valid is set only after the value parses, so any failure above leaves it false.
            valid = true;
        } catch (JSONException | RuntimeException e) {
            // a JSON value of the wrong kind, or text that is no colour or size
            DynamicErrorLogger.logInvalidValue(this);
        } catch (FilePathInfo.PathException e) {
            DynamicErrorLogger.logInvalidValueWithReason(this, "path must be relative to the theme folder");
        }
    }

    private void parseValue(JSONObject json) throws JSONException, FilePathInfo.PathException {
        switch (type) {
            case STRING:
            case REF:
                stringValue = json.getString("value");
                break;
            case COLOR:
                // Color.parseColor takes "#RRGGBB", "#AARRGGBB" and a few colour names. Other text
                // throws IllegalArgumentException, caught above as RuntimeException.
                intValue = Color.parseColor(json.getString("value"));
                break;
            case DIMEN:
                parseDimen(json.getString("value").trim().toLowerCase(Locale.US));
                break;
            case INTEGER:
                intValue = json.getInt("value");
                break;
            case FLOAT:
                // The double is narrowed to float.
                floatValue = (float) json.getDouble("value");
                break;
            case BOOLEAN:
                booleanValue = json.getBoolean("value");
                break;
            case IMAGE:
            case FONT:
                stringValue = json.getString("value");
                // The path is checked and resolved now, but the file is opened only when the
                // property is applied.
                file = FilePathInfo.withSubPath(filePathInfo, checkRelativePath(stringValue));
                break;
        }
    }

    /**
     * "12dp" (or "12dip"), "14sp", "3px", a bare number (pixels), "match_parent" (or "fill_parent")
     * and "wrap_content".
     */
    private void parseDimen(String value) {
        // PX is the default, so bare numbers and the match/wrap constants pass through
        // applyDimension unchanged.
        dimenUnit = TypedValue.COMPLEX_UNIT_PX;
        if (value.equals("match_parent") || value.equals("fill_parent")) {
            floatValue = ViewGroup.LayoutParams.MATCH_PARENT;
            return;
        }
        if (value.equals("wrap_content")) {
            floatValue = ViewGroup.LayoutParams.WRAP_CONTENT;
            return;
        }
        String number = value;
        // "12dip" does not end in "dp", so this test and the next cannot overlap. At density 2,
        // "12dp" becomes 24 px.
        if (value.endsWith("dip")) {
            dimenUnit = TypedValue.COMPLEX_UNIT_DIP;
            number = value.substring(0, value.length() - 3);
        } else if (value.endsWith("dp")) {
            dimenUnit = TypedValue.COMPLEX_UNIT_DIP;
            number = value.substring(0, value.length() - 2);
        } else if (value.endsWith("sp")) {
            dimenUnit = TypedValue.COMPLEX_UNIT_SP;
            number = value.substring(0, value.length() - 2);
        } else if (value.endsWith("px")) {
            number = value.substring(0, value.length() - 2);
        }
        // parseFloat throws NumberFormatException for "12em" or "", and the constructor reports
        // it. trim allows "12 dp".
        floatValue = Float.parseFloat(number.trim());
    }

    /**
     * A file value must name a file inside the theme folder: not empty, not absolute, no "..".
     */
    private static String checkRelativePath(String path) throws FilePathInfo.PathException {
        if (path.length() == 0 || path.startsWith("/")) {
            throw new FilePathInfo.PathException();
        }
        // Only a segment equal to ".." is rejected, so "a/../b" fails while "..a/b" passes.
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                throw new FilePathInfo.PathException();
            }
        }
        return path;
    }

    String getName() {
        return name;
    }

    Type getType() {
        return type;
    }

    boolean isValid() {
        return valid;
    }

    /**
     * The value of a STRING or REF property.
     */
    String getString() {
        return stringValue;
    }

    /**
     * The value of a COLOR or INTEGER property.
     */
    int getInt() {
        return intValue;
    }

    float getFloat() {
        return floatValue;
    }

    boolean getBoolean() {
        return booleanValue;
    }

    /**
     * A DIMEN value in pixels; match_parent and wrap_content give -1 and -2, as their
     * LayoutParams constants.
     */
    float getDimension(DisplayMetrics metrics) {
        // For PX, applyDimension returns the value unchanged, so -1 and -2 survive.
        return TypedValue.applyDimension(dimenUnit, floatValue, metrics);
    }

    int getDimensionPixelSize(DisplayMetrics metrics) {
        // Math.round turns 10.5 into 11 and -1.0 into -1.
        return Math.round(getDimension(metrics));
    }

    /**
     * Decodes an IMAGE value; null when the file is missing or is not an image.
     */
    Drawable getDrawable(Context context) {
        InputStream in = file.openInputStream(context);
        if (in == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            // The stream is closed even if decoding throws. A failed close is ignored because the
            // bitmap has already been read.
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Loads a FONT value (a .ttf or .otf file); null when it is missing or cannot be read.
     */
    Typeface getTypeface(Context context) {
        try {
            // Any other file type falls through to null.
            switch (file.getType()) {
                case FILE:
                    File fontFile = new File(file.getPath());
                    // A missing file gives null without attempting a load.
                    return fontFile.isFile() ? Typeface.createFromFile(fontFile) : null;
                case ASSETS:
                    return Typeface.createFromAsset(context.getAssets(), file.getPath());
            }
        } catch (RuntimeException e) {
            // Typeface reports an unreadable font this way
        }
        return null;
    }

    /**
     * The entry as it appears in the theme, for error messages.
     */
    @Override
    public String toString() {
        return json;
    }
}
