/*
 * Shows a native ad full screen. The ad is handed over through the static pendingAd field, which
 * onCreate takes and clears, so each pending ad is picked up by at most one activity instance. The
 * ad view is built by NativeFullAdFactory inside root_view. The close button and a click on the ad
 * both finish the activity, and onDestroy notifies the full-ad listener before it unregisters the
 * ad and drops its click listener.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import net.vallara.ads.R;
import net.vallara.ads.base.nativefull.NativeFullAdFactory;
import net.vallara.ads.common.utils.AcbLog;

public class FullAdActivity extends Activity {
    /**
     * This must be set before the activity starts; without it onCreate shows only the empty layout
     * with its close button.
     */
    static AcbNativeAd pendingAd = null;
    private AcbNativeAd nativeAd;
    private LinearLayout rootView;
    
    protected void fillAdView() {
        if (this.nativeAd != null) {
            // Old children are removed first so that filling again does not stack a second ad
            // view.
            this.rootView.removeAllViews();
            this.rootView.addView(NativeFullAdFactory.createNativeFullAdView(this, this.rootView, this.nativeAd), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AcbLog.d("FullAdActivity", this + " onCreate");
        this.nativeAd = pendingAd;
        // Clearing the field stops a later instance from picking up the same ad.
        pendingAd = null;
        // The no-title window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_native_full_ads);
        this.rootView = (LinearLayout) findViewById(R.id.root_view);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullAdActivity.this.finish();
            }
        });
        if (this.nativeAd != null) {
            this.nativeAd.setFullAdClickListener(new AcbNativeAd.AcbNativeClickListener() {
                @Override
                public void onAdClick(AcbAd acbAd) {
                    FullAdActivity.this.finish();
                }
            });
            fillAdView();
        }
    }
    
    @Override
    protected void onDestroy() {
        AcbLog.d("FullAdActivity", this + " onDestory");
        if (this.nativeAd != null) {
            // The listener hears about the close while the ad is still registered; unregistering
            // follows.
            if (this.nativeAd.getFullAdListener() != null) {
                this.nativeAd.getFullAdListener().onFullAdWillClose(this.nativeAd);
            }
            this.nativeAd.unregister();
            this.nativeAd.clearFullAdClickListener();
            this.nativeAd = null;
        }
        super.onDestroy();
    }
}
