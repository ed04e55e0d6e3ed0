/*
 * Holds an error code and message, with an optional map of extra details that toString appends one
 * entry per line.
 */
package net.vallara.ads.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * the class that represents an error object
 */
public class AcbError {
    private int code;
    private String message;
    private Map<String, Object> userInfo;

    public AcbError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Keeps the given map itself, so later changes the caller makes to that map show up in
     * getUserInfo and toString.
     */
    public AcbError(int errorCode, String errorMessage, Map<String, Object> userInfo) {
        this.code = errorCode;
        this.message = errorMessage;
        this.userInfo = userInfo;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getUserInfo() {
        // Creates an empty map on first call when none was given, so the result is never null and
        // callers can add details to it.
        if (userInfo == null) {
            userInfo = new HashMap<String, Object>();
        }
        return userInfo;
    }

    @Override
    public String toString() {
        // For code 3 and message "timeout" the text starts as "ErrorCode:[3]
        // ErrorMessage:[timeout]", and each entry then adds a line such as "Key:[url]--->[null]".
        StringBuilder stringBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));

        if (userInfo != null && !userInfo.isEmpty()) {
            for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
                stringBuilder.append("\nKey:[");
                stringBuilder.append(entry.getKey());
                stringBuilder.append("]--->[");
                stringBuilder.append(entry.getValue());
                stringBuilder.append("]");
            }
        }
        return stringBuilder.toString();
    }
}
