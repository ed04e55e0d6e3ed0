/*
 * Keeps decoded bitmaps in a process-wide LRU memory cache whose budget is counted in KB and set
 * at class load to 2% of the maximum heap. Keys combine the URL with the decode options, so one
 * URL decoded two ways takes two entries. The class also starts a background HandlerThread whose
 * handler is open to the rest of the package.
 */
package net.vallara.ads.common.ImageLoader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class AcbImageCache {
    private static LruCache<String, Bitmap> memoryCache;
    private static HandlerThread thread = new HandlerThread("AcbImageLoader Thread");

    static Handler handler;
    static {
        // The thread is started before its looper is read so the handler is bound to it; work
        // posted to handler runs off the main thread.
        thread.start();
        handler = new Handler(thread.getLooper());
        // maxMemory in bytes becomes KB and 2% is taken with long division, e.g. a 256 MB heap
        // gives 262,144 KB and 5242.
        init(Math.round(Runtime.getRuntime().maxMemory() / 1024 * 2 / 100));
    }

    /**
     * LRU的具体实现类
     */

    private static class ImageLruCache extends LruCache<String, Bitmap> {
        public ImageLruCache(int maxSize) {
            super(maxSize);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private int getBitmapByteSize(Bitmap bitmap) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // android 3.1 以前版本没有getByteCount函数
                return bitmap.getByteCount();
            } else {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        }

        protected int calculateSize(String key, Bitmap value) {
            // Sizes are in KB to match the budget, with a floor of 1 so tiny bitmaps still count:
            // a 100x100 ARGB_8888 bitmap is 40,000 bytes, 39 KB, while a 10x10 one rounds down to
            // 0 and counts as 1.
            int bitmapByteSize = getBitmapByteSize(value) / 1024;
            if (bitmapByteSize == 0) {
                bitmapByteSize = 1;
            }
            return bitmapByteSize;
        }

        protected void onBitmapRemoved(boolean evicted, String key, Bitmap oldValue,
                Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onBitmapRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return calculateSize(key, value);
        }
    }

    static Bitmap getBitmap(String url, BitmapFactory.Options options) {
        if (memoryCache == null) {
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap;
        synchronized (memoryCache) {
            bitmap = memoryCache.get(buildCacheKey(url, options));
            if (bitmap == null) {
                return null;
            }
        }
        try {
            // Constructing a Handler throws on a thread without a Looper, so there the result is
            // null even on a hit; on the main thread or the cache thread the bitmap is returned.
            new Handler();

            return bitmap;

        } catch (Exception e) {
            return null;
        }

    }

    static void putBitmap(String url, Bitmap bmp, BitmapFactory.Options options) {
        if (bmp == null || memoryCache == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        synchronized (memoryCache) {
            memoryCache.put(buildCacheKey(url, options), bmp);
        }
    }

    static void removeBitmap(String url, BitmapFactory.Options options) {
        if (memoryCache == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        memoryCache.remove(buildCacheKey(url, options));
    }

    static Bitmap peekBitmap(String url, BitmapFactory.Options options) {
        if (memoryCache == null || TextUtils.isEmpty(url)) {
            return null;
        }
        // Unlike getBitmap, this skips the lock and the Looper check.
        return memoryCache.get(buildCacheKey(url, options));
    }

    public static void clear() {
        if (memoryCache != null) {
            synchronized (memoryCache) {
                memoryCache.evictAll();
            }
        }
    }

    /**
     * Null options give the bare URL, a different key from any Options object; otherwise the
     * option fields are appended in a fixed order, with the config as its enum ordinal or 0 when
     * null.
     */
    private static String buildCacheKey(String url, BitmapFactory.Options options) {
        if (options == null) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        builder.append("_").append(options.inPurgeable ? "T" : "F").append(options.inDensity).append(options.inDither ? "T" : "F")
                .append(options.inSampleSize)
                .append(options.inInputShareable ? "T" : "F").append(options.inPreferredConfig != null ? options.inPreferredConfig.ordinal() : 0)
                .append(options.inScaled ? "T" : "F").append(options.inScreenDensity).append("_").append(options.inTargetDensity);
        return builder.toString();
    }

    public static void init(int cacheSize) {
        // Only the first positive size takes effect; since the static block already calls init, a
        // later call matters only if the heap-derived size came out as 0.
        if (memoryCache == null && cacheSize > 0) {
            memoryCache = new ImageLruCache(cacheSize);
        }
    }
}
