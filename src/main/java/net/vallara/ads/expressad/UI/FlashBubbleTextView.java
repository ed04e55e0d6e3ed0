package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Call-to-action text of an express native ad. Each startAnimation() plays one flash: a light band
 * sweeps across the view from left to right; with a bubble the view also swells and shrinks back
 * meanwhile. The end of each play is reported to the AnimationStateListener.
 */
public class FlashBubbleTextView extends TextView {
    private static final long DURATION = 800;
    private static final float BUBBLE_SCALE = 0.1f;

    public interface AnimationStateListener {
        void onAnimationEnd();
    }

    private boolean needBubble;
    private AnimationStateListener animationStateListener;
    private ValueAnimator animator;
    /**
     * Position of the band in [0, 1] while a flash plays, or -1 when none does.
     */
    private float flashProgress = -1;
    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix flashMatrix = new Matrix();
    private LinearGradient flashShader;

    public FlashBubbleTextView(Context context) {
        super(context);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
    }

    public void setAnimationStateListener(AnimationStateListener animationStateListener) {
        this.animationStateListener = animationStateListener;
    }

    /**
     * Plays one flash; a flash still playing is dropped without being reported.
     */
    public void startAnimation() {
        // Listeners are removed first, because cancel() would otherwise report the end of the old
        // flash and reset the view.
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        // Read once, so a setNeedBubble call during a flash only affects the next one.
        final boolean bubble = needBubble;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashProgress = (Float) animation.getAnimatedValue();
                if (bubble) {
                    // sin(pi * p) rises and falls once: the scale is 1.0 at the start, 1.1 halfway
                    // and 1.0 again at the end.
                    float scale = 1f + BUBBLE_SCALE * (float) Math.sin(Math.PI * flashProgress);
                    setScaleX(scale);
                    setScaleY(scale);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is reset before the listener hears of the end, so the listener may
                // start the next flash at once.
                flashProgress = -1;
                setScaleX(1f);
                setScaleY(1f);
                invalidate();
                if (animationStateListener != null) {
                    animationStateListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The band is a third of the width, transparent at both edges and half-white in the middle.
        float band = Math.max(w / 3f, 1f);
        // The band is at least 1px, so a view of width 0 still gets a gradient of nonzero length.
        // CLAMP spreads the transparent edge colours beyond the band, so only the band shows.
        flashShader = new LinearGradient(0, 0, band, 0,
                new int[]{0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
        flashPaint.setShader(flashShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No band is drawn before the first size change, or between flashes.
        if (flashProgress < 0 || flashShader == null) {
            return;
        }
        // The band starts just left of the view and ends just right of it.
        float band = Math.max(getWidth() / 3f, 1f);
        // Width 300 gives a band of 100, so the band's left edge moves from -100 at progress 0 to
        // 300 at progress 1.
        flashMatrix.setTranslate(-band + flashProgress * (getWidth() + band), 0);
        flashShader.setLocalMatrix(flashMatrix);
        // Offset by the scroll position so the rect covers the visible area of scrolled text.
        canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight(), flashPaint);
    }
}
