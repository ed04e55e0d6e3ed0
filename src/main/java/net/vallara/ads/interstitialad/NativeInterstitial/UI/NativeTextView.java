/*
 * TextView that, on its first draw, sets its line count to the number of whole lines that fit its
 * measured height, then draws as a normal TextView.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class NativeTextView extends TextView {

    private boolean linesFitted;

    public NativeTextView(Context context) {
        super(context);
        linesFitted = false;
    }

    public NativeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linesFitted = false;
    }

    public NativeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linesFitted = false;
    }

    private int fitLinesToHeight() {
        // Integer division drops a partial line: a height of 100 px with 32 px lines gives 3
        // lines, and a height below one line gives 0.
        int maxLines = getMeasuredHeight() / getLineHeight();
        setLines(maxLines);
        return  maxLines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // The flag limits fitting to the first draw, so setLines is not called again on later
            // frames.
            if (!linesFitted) {
                fitLinesToHeight();
                linesFitted = true;
            }
            super.onDraw(canvas);
        } catch (Exception ignored) {

        }
    }
}
