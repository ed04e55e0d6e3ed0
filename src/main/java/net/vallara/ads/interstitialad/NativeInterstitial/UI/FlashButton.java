package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * Call-to-action button of the native interstitial layouts. startFlash fades it out and back in
 * once per interval, count times (a negative count flashes until the view goes away).
 */
public class FlashButton extends Button {
    private static final float FLASH_ALPHA = 0.4f;

    public FlashButton(Context context) {
        super(context);
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called on every layout pass: while a flash run is going it is left alone, and once it has
     * ended the next call starts a new run.
     */
    public void startFlash(int count, long intervalMs) {
        Animation running = getAnimation();
        // A count of 0 plays nothing, and a run still going is not restarted.
        if (count == 0 || (running != null && !running.hasEnded())) {
            return;
        }
        AlphaAnimation flash = new AlphaAnimation(1f, FLASH_ALPHA);
        // One flash is the fade out plus the fade back, so each half takes half the interval.
        flash.setDuration(intervalMs / 2);
        flash.setRepeatMode(Animation.REVERSE);
        // Each flash is two halves, so count 3 gives 5 repeats after the first half: 6 halves, 3
        // flashes. With an interval of 1000 each half takes 500 ms.
        flash.setRepeatCount(count < 0 ? Animation.INFINITE : count * 2 - 1);
        startAnimation(flash);
    }
}
