/*
 * Loads bitmaps from app assets, local files or a URL and shrinks each toward a target size that
 * starts as the screen size. Results are shared through AcbImageCache, and every cache call passes
 * the path and the current decode options. The loadAsset and loadLocal forms without a listener
 * decode on the caller's thread. The listener forms post decoding to the cache's handler and post
 * the result back through a Handler made on the calling thread. loadRemote downloads to a local
 * file through AcbFileConnection and then reuses the async local load, while cancel() sets a flag
 * that queued work and result delivery check.
 */
package net.vallara.ads.common.ImageLoader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.vallara.ads.common.FileConnection.AcbFileConnection;
import net.vallara.ads.common.FileConnection.AcbURLConnection;
import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.utils.AcbError;

public class AcbImageLoader {
    /**
     * Error code handed to imageFailed when an async load decodes no bitmap.
     */
    public final static int AcbError_BITMAP_DECODE_FAILED = 1;
    public final static int AcbError_BITMAP_URI_NOT_FOUND = 404;
    public final static int AcbError_CONNECTION_NOT_FINISHED = -100;

    /**
     * Read once by each instance's field initializer, so reassigning it later does not affect
     * existing loaders; loaders that read a non-null value share that one options object and write
     * its inSampleSize while decoding.
     */
    public static BitmapFactory.Options defaultBitmapFactoryOptions;

    /**
     * Downloads started by loadRemote, kept so cancel() can stop them; only cancel() empties the
     * list.
     */
    private final ArrayList<AcbFileConnection> connections = new ArrayList<AcbFileConnection>();
    private Context context;

    /**
     * Set by cancel() and never cleared in this class, so a cancelled loader makes loadAsync
     * return false from then on.
     */
    private boolean cancelled;
    private BitmapFactory.Options bitmapOptions = defaultBitmapFactoryOptions;
    /**
     * When false, decodeScaled skips the bounds pass and the computed sample size but still
     * applies the matrix scale.
     */
    private boolean needCompress = true;
    /**
     * Target size in pixels used both for subsampling and for the final scale; replaced by
     * setTargetSizePX.
     */
    private int targetWidth;
    private int targetHeight;
    private AcbTaskDispatcher dispatcher;

    public AcbImageLoader(Context context) {
        super();

        // Keeps the application context rather than the one passed in, so a long-lived loader does
        // not hold on to an activity.
        this.context = context.getApplicationContext();

        // If the window manager lookup fails, getScreenSize returns zeros and the target stays 0x0
        // until setTargetSizePX sets it.
        int[] size = getScreenSize();
        targetWidth = size[0];
        targetHeight = size[1];
    }

    /**
     * Returns 1 when either side of the image is already no larger than the target, so it never
     * enlarges; otherwise it returns the larger of the two shrink ratios so the result still
     * covers the target in both dimensions. Example: 2000x4000 into 1000x1000 gives 0.5 and 0.25,
     * so 0.5 and a 1000x2000 result.
     */
    private float computeScale(int imageWidth, int imageHeight, int dstWidth, int dstHeight) {
        float scaleW = (float) (dstWidth) / (float) (imageWidth);
        float scaleH = (float) (dstHeight) / (float) (imageHeight);
        if (!(scaleW >= 1.0) && !(scaleH >= 1.0)) {
            if (scaleW < scaleH) {
                scaleW = scaleH;
            }
        } else {
            scaleW = 1.0f;
        }
        return scaleW;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * target. Example: 4000x3000 with target 1000x800 has halves 2000x1500; size 1 passes, size 2
     * gives 750, which is not above 800, so 2 is returned and the decode comes out 2000x1500.
     */
    private int computeSampleSize(BitmapFactory.Options options) {
        int out_height = options.outHeight;
        int out_width = options.outWidth;
        int target_width = targetWidth;
        int target_height = targetHeight;
        int sample_size = 1;

        // based on target width&height
        if (out_height > target_height || out_width > target_width) {
            int half_image_height = out_height / 2;
            int half_image_width = out_width / 2;

            while ((half_image_height / sample_size) > target_height
                    && (half_image_width / sample_size) > target_width) {
                sample_size *= 2;
            }
        }

        return sample_size;
    }


    /**
     * Two-pass decode: bounds first to choose a sample size, then the real decode, then a matrix
     * scale toward the target. A computed sample size fits this image only, so it is reset after
     * the decode; a size set through setBitmapFactoryOptions stays.
     */
    private Bitmap decodeScaled(AssetManager assets, String path) {
        if (bitmapOptions == null) {
            bitmapOptions = new BitmapFactory.Options();
        }

        // Skipped when a sample size above 1 is already set.
        boolean sampled = false;
        if (needCompress && bitmapOptions.inSampleSize <= 1) {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            decodeBitmap(assets, path, boundsOptions);
            bitmapOptions.inSampleSize = computeSampleSize(boundsOptions);
            // Cleared on the shared options so the next decode returns pixels, even if options
            // passed in by a caller had bounds-only decoding set.
            bitmapOptions.inJustDecodeBounds = false;
            sampled = true;
        }

        Bitmap bitmap = decodeBitmap(assets, path, bitmapOptions);
        if (sampled) {
            bitmapOptions.inSampleSize = 1;
        }

        // A null from a file decode can come from an error the file branch catches, including
        // out-of-memory; this retry subsamples by screen size and uses 16-bit RGB_565 pixels.
        // Asset loads get no retry.
        if (bitmap == null && assets == null) {
            bitmap = decodeFileSampled(path);
        }

        if (bitmap == null) {
            return null;
        }

        // Example: a 2000x1500 decode with a 1080x1920 target gives scaleW 0.54 and scaleH 1.28,
        // so the scale is 1 and the size is kept.
        float scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), targetWidth, targetHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Recycle the original bitmap
        if (scaledBitmap != bitmap) {
            // createBitmap can return the source itself when nothing changes, so the source is
            // recycled only when a new bitmap was made and the returned one stays usable.
            bitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Reads from an asset stream when assets is given, otherwise treats path as a file path; any
     * failure yields null. With bounds-only options the result is null either way and only the
     * options' out fields are filled.
     */
    private Bitmap decodeBitmap(AssetManager assets, String path, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (assets != null) {
            InputStream istr = null;
            try {
                istr = assets.open(path);
                bitmap = BitmapFactory.decodeStream(istr, null, options);
            } catch (IOException ex) {
                bitmap = null;
            } finally {
                if (istr != null) {
                    try {
                        istr.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (Error | Exception e) {
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Sets the sample size to the larger image-to-screen ratio, truncated. Example: 3000x4000 on a
     * 1080x1920 screen gives ratios 2.78 and 2.08, so a sample size of 2. Ratios below 1 truncate
     * to 0, which BitmapFactory treats as 1. Returns null when there is no context.
     */
    private Bitmap decodeFileSampled(String path) {
        if (context != null) {
            BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
            sampledOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, sampledOptions);

            final int wScreen = context.getResources().getDisplayMetrics().widthPixels;
            final int hScreen = context.getResources().getDisplayMetrics().heightPixels;

            float wRatio = (float) sampledOptions.outWidth / (float) wScreen;
            float hRatio = (float) sampledOptions.outHeight / (float) hScreen;
            sampledOptions.inSampleSize = wRatio < hRatio ? (int) hRatio : (int) wRatio;
            sampledOptions.inJustDecodeBounds = false;
            sampledOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, sampledOptions);
        }

        return null;
    }

    /**
     * Returns true once work is queued, not when the bitmap is ready; false means nothing was
     * scheduled and the listener is never called.
     */
    private boolean loadAsync(final AssetManager assets, final String path, final boolean force,
                              final AcbImageLoaderListener listener) {
        if (path == null || listener == null || cancelled) {
            return false;
        }

        // Created on the calling thread so results are delivered there; that thread needs a
        // Looper.
        final Handler handler = new Handler();
        AcbImageCache.handler.post(new Runnable() {
            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }

            @Override
            public void run() {
                if (cancelled) {
                    return;
                }

                // Placeholder for the success path; the listener only receives an error when the
                // bitmap is null.
                AcbError e = new AcbError(0, "null");
                // force skips the cache lookup, but the fresh result is still stored in the cache.
                if (!force) {
                    Bitmap bitmap = AcbImageCache.peekBitmap(path, bitmapOptions);
                    if (bitmap != null) {
                        deliver(bitmap, e);
                        return;
                    }
                }

                if (assets == null) {
                    File file = new File(path);
                    // The modification time is set to now on each load, so anything that orders
                    // these files by that time sees this one as recently used.
                    if (file.exists()) {
                        file.setLastModified(System.currentTimeMillis());
                    }
                }

                Bitmap bitmap = decodeScaled(assets, path);
                if (bitmap != null) {
                    AcbImageCache.putBitmap(path, bitmap, bitmapOptions);
                } else {
                    // A failed decode after cancel() is dropped without any callback.
                    if (cancelled) {
                        return;
                    }

                    e = new AcbError(AcbError_BITMAP_DECODE_FAILED, "bitmap decode error (" + path + ")");
                }

                deliver(bitmap, e);
            }

            private void deliver(final Bitmap bitmap, final AcbError e) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        // Checked again on the caller's thread, since cancel() may run between
                        // decoding and delivery.
                        if (cancelled) {
                            return;
                        }

                        if (bitmap != null) {
                            listener.imageLoaded(bitmap);
                        } else {
                            listener.imageFailed(e);
                        }
                    }
                };

                handler.post(runnable);
            }
        });

        return true;
    }

    /**
     * Any failure, such as a missing window service, is swallowed and leaves both values at zero.
     */
    private int[] getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();

        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
        } catch (Throwable e) {
        }

        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Stops downloads in progress; async work already queued is not removed but returns early when
     * it runs.
     */
    public void cancel() {
        cancelled = true;

        Iterator<AcbFileConnection> it = connections.iterator();
        while (it.hasNext()) {
            AcbFileConnection next = it.next();
            next.cancel();
        }
        connections.clear();
    }

    public Bitmap getCachedBitmap(String path) {
        return AcbImageCache.getBitmap(path, bitmapOptions);
    }

    public boolean isCancel() {
        return cancelled;
    }

    /**
     * Decodes on the calling thread: it returns the cached bitmap when there is one, otherwise the
     * decoded one after storing it, or null if the asset cannot be opened or decoded. The context
     * parameter, not the field, supplies the AssetManager.
     */
    public Bitmap loadAsset(Context context, String path) {
        Bitmap bitmap = AcbImageCache.peekBitmap(path, bitmapOptions);
        if (bitmap != null) {
            return bitmap;
        }

        Bitmap bitmapFile = decodeScaled(context.getAssets(), path);
        if (bitmapFile != null) {
            AcbImageCache.putBitmap(path, bitmapFile, bitmapOptions);
            return bitmapFile;
        }

        return bitmapFile;
    }

    public boolean loadAsset(Context context, String path, AcbImageLoaderListener listener) {
        return loadAsync(context.getAssets(), path, false, listener);
    }

    public Bitmap loadLocal(String path) {
        // try loading from cache
        {
            Bitmap bitmap = AcbImageCache.peekBitmap(path, bitmapOptions);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return loadLocalForce(path);
    }

    public boolean loadLocal(String path, AcbImageLoaderListener listener) {
        return loadAsync(null, path, false, listener);
    }

    /**
     * Skips the cache lookup; returns null without decoding when the file does not exist, and
     * stores a successful decode in the cache under path.
     */
    public Bitmap loadLocalForce(String path) {
        Bitmap bitmap = null;

        // loading from file
        {
            File file = new File(path);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                bitmap = decodeScaled(null, path);
            }
        }

        if (bitmap != null) {
            AcbImageCache.putBitmap(path, bitmap, bitmapOptions);
        }

        return bitmap;
    }

    public boolean loadLocalForce(String path, AcbImageLoaderListener listener) {
        return loadAsync(null, path, true, listener);
    }

    /**
     * Returns false only when both url and savePath are empty or listener is null. The file goes
     * to savePath, or to a disk-cache path derived from url when savePath is empty; a file already
     * there skips the download.
     */
    public boolean loadRemote(Context context, final String url, final String savePath,
                              final AcbImageLoaderListener listener,
                              AcbURLConnection.ImageConnectionProgressListener progressListener) {
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(savePath)) {
            return false;
        }
        if (listener == null) {
            return false;
        }

        final String localPath;
        if (TextUtils.isEmpty(savePath)) {
            localPath = AcbFileUtils.getDiskCachePath(context, url);
        } else {
            localPath = savePath;
        }

        File localFile = new File(localPath);
        if (localFile.exists()) {
            loadLocal(localPath, listener);
            return true;
        }

        // Made on the calling thread so download failures reach the listener there.
        final Handler handler = new Handler();
        AcbFileConnection conn = new AcbFileConnection(context, url, localPath);
        conn.setFileConnectionListener(new AcbFileConnection.AcbFileConnectionListener() {
            @Override
            public void onConnectionSuccess() {
                // Success hands off to the async local load, which decodes on the cache's handler
                // and posts the result back.
                loadLocal(localPath, listener);
            }

            @Override
            public void onConnectionFailed(final AcbError e) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) {
                                return;
                            }

                            listener.imageFailed(e);
                        }
                    });
                }
            }
        });

        conn.setProgressListener(progressListener);

        // Tracked so cancel() can stop it; with a dispatcher set, the connection is queued there
        // instead of started directly.
        connections.add(conn);

        if (dispatcher != null) {
            dispatcher.addTask(conn, true);
        } else {
            conn.start();
        }

        return true;
    }

    public void removeCache(String path) {
        AcbImageCache.removeBitmap(path, bitmapOptions);
    }

    public void setBitmapConfig(Bitmap.Config config) {
        if (bitmapOptions == null) {
            bitmapOptions = new BitmapFactory.Options();
        }
        bitmapOptions.inPreferredConfig = config;
    }

    /**
     * Replaces the options used for decoding and for cache calls. An inSampleSize above 1 here
     * turns off the computed sampling, and null makes the next decode or setBitmapConfig create
     * fresh options.
     */
    public void setBitmapFactoryOptions(BitmapFactory.Options options) {
        bitmapOptions = options;
    }

    public void setDispatcher(AcbTaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setNeedCompress(boolean needCompress) {
        this.needCompress = needCompress;
    }

    /**
     * Zero in either dimension is ignored; a valid size also turns compression back on.
     */
    public void setTargetSizePX(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }

        targetWidth = width;
        targetHeight = height;
        setNeedCompress(true);
    }

}
