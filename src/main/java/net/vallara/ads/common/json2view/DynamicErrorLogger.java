/*
 * Turns problems with dynamic properties into error messages, each sent through AcbLog.e tagged
 * with this class's full name.
 */
package net.vallara.ads.common.json2view;

import android.view.View;

import net.vallara.ads.common.utils.AcbLog;

/**
 * Simple logger
 */
class DynamicErrorLogger {
    private static void logError(String message) {
        AcbLog.e(DynamicErrorLogger.class.getName(), message);
    }

    /**
     * Names the view by its simple class name, e.g. "TextView", followed by the property name.
     */
    static void logUnsupportedAttribute(View target, DynamicProperty prop) {
        logError(String.format("Unsupported attribute for %s : %s",
                target.getClass().getSimpleName(), prop.getName()));
    }

    /**
     * These value and type messages print the whole property through its toString.
     */
    static void logInvalidValue(DynamicProperty prop) {
        logError(String.format("Invalid attribute value : %s", prop.toString()));
    }

    static void logInvalidValueWithReason(DynamicProperty prop, String reason) {
        logError(String.format("Invalid attribute value : %s : %s", prop.toString(), reason));
    }

    static void logInvalidType(DynamicProperty prop) {
        logError(String.format("Invalid attribute type : %s", prop.toString()));
    }

    /**
     * A missing font is reported as an invalid value carrying the reason "Font not found".
     */
    static void logFontNotFound(DynamicProperty prop) {
        logInvalidValueWithReason(prop, "Font not found");
    }
}
