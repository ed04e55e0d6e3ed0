/*
 * Opens JSON input from an app asset or a file, hands it to AcbJsonParser.parseMap, and closes the
 * stream afterwards. A failure to open returns null, while content that cannot be read as a JSON
 * object returns an empty map, so callers can tell the two cases apart.
 */
package net.vallara.ads.common.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AcbParser {

    public static Map<String, Object> parse(AssetManager assetManager, String fileName) {
        Map<String, Object> results = null;
        InputStream in = null;
        try {
            in = assetManager.open(fileName);
            results = AcbJsonParser.parseMap(in);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }

    public static Map<String, Object> parse(File file) {
        Map<String, Object> results = null;
        FileInputStream fis = null;
        try {
            // A missing or unreadable file throws here; the exception is swallowed and results
            // stays null.
            fis = new FileInputStream(file);
            results = AcbJsonParser.parseMap(fis);
        } catch (Exception e) {
        } finally {
            if(null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }
}
