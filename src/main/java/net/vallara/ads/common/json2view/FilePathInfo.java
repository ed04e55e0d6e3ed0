/*
 * Pairs a path with where it lives, a plain file or the app's assets, and opens it as a stream.
 * withSubPath derives child paths that keep the parent's type.
 */
package net.vallara.ads.common.json2view;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.vallara.ads.common.utils.AcbLog;

public class FilePathInfo {
    private FilePathType type;
    private String path;

    /**
     * A null base yields subPath alone; otherwise they are joined with a slash, e.g. "layouts" and
     * "a.json" give "layouts/a.json".
     */
    private static String joinPath(String base, String subPath) {
        return base != null ? (base + "/" + subPath) : subPath;
    }

    static FilePathInfo withSubPath(FilePathInfo pathInfo, String subPath) {
        return new FilePathInfo(pathInfo.type, joinPath(pathInfo.getPath(), subPath));
    }

    public enum FilePathType {
        FILE, ASSETS
    }

    static class PathException extends Exception {

    }

    public FilePathInfo(FilePathType type, String path) {
        this.type = type;
        this.path = path;
    }

    /**
     * Returns null instead of throwing when opening fails, logging the error at debug level only
     * if logging is on. The caller closes the stream, and the FILE case never uses context.
     */
    InputStream openInputStream(Context context) {
        InputStream result = null;
        switch (type) {
            case FILE:
                try {
                    result = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    if (AcbLog.isEnabled()) {
                        AcbLog.d(getClass().getName(), e.toString());
                    }
                }
                break;
            case ASSETS:
                try {
                    // Opened through the app's AssetManager, so the path is relative to the assets
                    // root.
                    result = context.getAssets().open(path);
                } catch (IOException e) {
                    if (AcbLog.isEnabled()) {
                        AcbLog.d(getClass().getName(), e.toString());
                    }
                }
                break;
        }

        return result;
    }

    FilePathType getType() {
        return type;
    }

    String getPath() {
        return path;
    }
}
