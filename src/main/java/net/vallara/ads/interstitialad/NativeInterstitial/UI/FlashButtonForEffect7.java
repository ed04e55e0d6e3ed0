package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

/**
 * Call-to-action button of the EFFECT_7 layout. It has its own look (orange, white text) and its
 * own flash, a pulse that grows and shrinks it every PULSE_INTERVAL_MS until the view goes away;
 * the vendor's flash count and interval do not apply to it.
 */
public class FlashButtonForEffect7 extends Button {
    private static final long PULSE_INTERVAL_MS = 1200;
    private static final float PULSE_SCALE = 1.08f;

    public FlashButtonForEffect7(Context context) {
        super(context);
        // init runs in every constructor so inflated buttons get the same look. It runs after
        // super, so it replaces any background set by XML attributes.
        init();
    }

    public FlashButtonForEffect7(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlashButtonForEffect7(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.rgb(0xFF, 0x6D, 0x00));
        setTextColor(Color.WHITE);
    }

    /**
     * Called on every layout pass: a pulse already going is left alone.
     */
    public void startFlash() {
        Animation running = getAnimation();
        // The pulse never ends on its own, so a button starts one pulse and keeps it until its
        // animation is cleared.
        if (running != null && !running.hasEnded()) {
            return;
        }
        // Pivots at the centre, so the button grows evenly in all directions, up to 8% larger.
        ScaleAnimation pulse = new ScaleAnimation(1f, PULSE_SCALE, 1f, PULSE_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Each half takes 600 ms: 600 to grow and 600 to shrink back.
        pulse.setDuration(PULSE_INTERVAL_MS / 2);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }
}
