package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.vallara.ads.common.ImageLoader.AcbImageLoader;
import net.vallara.ads.common.ImageLoader.AcbImageLoaderListener;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Icon slot of a native ad layout: a frame holding one ImageView, filled from the icon URL through
 * AcbImageLoader (the file AcbNativeAd.loadResource downloaded, or a fresh download), decoded at the
 * target size and bitmap config when they are set.
 */
public class AcbNativeAdIconView extends FrameLayout {
    private ImageView imageView;
    private AcbImageLoader imageLoader;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig;

    public AcbNativeAdIconView(Context context) {
        super(context);
        init();
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        imageView = new ImageView(getContext());
        // The image view fills the frame and is its only child.
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * A load still running for an earlier URL is cancelled, so its bitmap never lands here.
     */
    public void fillIconImageView(Context context, String url) {
        if (imageLoader != null) {
            imageLoader.cancel();
            imageLoader = null;
        }
        // Cleared first, so an empty URL or a failed load leaves the slot blank instead of showing
        // the earlier icon.
        imageView.setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A new loader for each fill, kept so the next fill can cancel it.
        imageLoader = new AcbImageLoader(context);
        imageLoader.setTargetSizePX(targetWidth, targetHeight);
        if (bitmapConfig != null) {
            imageLoader.setBitmapConfig(bitmapConfig);
        }
        imageLoader.loadRemote(context, url, null, new AcbImageLoaderListener() {
            @Override
            public void imageFailed(AcbError error) {
                AcbLog.d("AcbNativeAdIconView", "icon load failed: " + error);
            }

            @Override
            public void imageLoaded(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        }, null);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Takes effect on the next fill; 0 in either side keeps the loader's default (the screen size).
     */
    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Takes effect on the next fill.
     */
    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }
}
