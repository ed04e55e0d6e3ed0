package net.vallara.ads.interstitialad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * Full-screen host of a native or express ad shown as an interstitial. The ad is handed over
 * through the static pendingAd slot just before the activity starts; it builds its own view, is
 * told when the screen is shown and when it closes.
 */
public class InterstitialAdActivity extends Activity {
    private static ScreenAd pendingAd = null;
    private ScreenAd ad;

    public interface ScreenAd {
        View createAdView(Activity activity, ViewGroup container);

        void onScreenShown();

        void onScreenClosed();
    }

    public static void show(ScreenAd ad) {
        pendingAd = ad;
        Context context = AcbApplicationHelper.getContext();
        // The application context has no task of its own, so the new-task flag is needed to start
        // an activity from it.
        context.startActivity(new Intent(context, InterstitialAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        // Cleared at once, so one show reaches one screen. A later onCreate, as on recreation,
        // finds no ad and finishes.
        pendingAd = null;
        if (ad == null) {
            finish();
            return;
        }
        // Must come before setContentView, after which window features can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        root.addView(ad.createAdView(this, root));
        ad.onScreenShown();
    }

    @Override
    protected void onDestroy() {
        // ad is null after the early finish, so only a screen that was built reports a close, and
        // only once.
        if (ad != null) {
            ad.onScreenClosed();
            ad = null;
        }
        super.onDestroy();
    }
}
