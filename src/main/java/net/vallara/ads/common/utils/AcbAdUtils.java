package net.vallara.ads.common.utils;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * AcbAdUtils defines some helper functions related to ad
 */
public class AcbAdUtils {
    public interface GetAdIdListener {

        /**
         * Called on the thread that called getAdID.
         */
        void onGetAdIdSuccess(String adId);

        /**
         * Called on the thread that called getAdID.
         */
        void onGetAdIdFailed();
    }

    /**
     * get ad id on a background thread; the calling thread must have a Looper.
     * @see com.google.android.gms.ads.identifier.AdvertisingIdClient
     * @param context
     * @param listener AdId callback, null to ignore callback
     */
    public static void getAdID(final Context context, final GetAdIdListener listener) {
        // Bound to the caller's Looper, so the listener runs on that thread; a thread without a
        // Looper fails here.
        final Handler handler = new Handler();
        // getAdvertisingIdInfo blocks, so it runs on its own thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = null;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null) {
                        adId = info.getId();
                    }
                } catch (Exception|NoSuchMethodError e) {
                    AcbLog.d(e.toString());
                }
                if (listener != null) {
                    final String copiedId = adId;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null id, from an exception or a null Info, is reported as a
                            // failure.
                            if (copiedId != null) {
                                listener.onGetAdIdSuccess(copiedId);
                            } else {
                                listener.onGetAdIdFailed();
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
