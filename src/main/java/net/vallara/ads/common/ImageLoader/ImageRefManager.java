/*
 * Holds a reference count per bitmap in one static map shared by all callers; getTotalRetain adds
 * up every count.
 */
package net.vallara.ads.common.ImageLoader;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ImageRefManager {
    private static HashMap<Bitmap, Integer> refCounts;
    private static synchronized HashMap<Bitmap, Integer> getRefCounts() {
        // Created on first use under the class lock, so concurrent first callers share one map.
        if (refCounts == null) {
            refCounts = new HashMap<>();
        }
        return refCounts;
    }

    public static int getTotalRetain() {
        int retain = 0;
        synchronized (getRefCounts()) {
            for (Map.Entry<Bitmap, Integer> entry : getRefCounts().entrySet()) {
                retain += entry.getValue();
            }
        }
        return retain;
    }

}
