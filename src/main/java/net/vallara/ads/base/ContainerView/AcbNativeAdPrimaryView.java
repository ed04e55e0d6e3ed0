package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.vallara.ads.common.ImageLoader.AcbImageLoader;
import net.vallara.ads.common.ImageLoader.AcbImageLoaderListener;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Main image slot of a native ad layout. It shows either its own ImageView, filled from the image
 * URL through AcbImageLoader at the target size and bitmap config when set, or a view the vendor
 * supplies (a MediaView) through fillCustomView. Each fill replaces what the slot showed before.
 */
public class AcbNativeAdPrimaryView extends FrameLayout {
    private ImageView normalImageView;
    private AcbImageLoader imageLoader;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig;

    public AcbNativeAdPrimaryView(Context context) {
        super(context);
        init();
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        normalImageView = new ImageView(getContext());
        // This image view lives as long as the slot and is re-added on every image fill.
        addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * A load still running for an earlier URL is cancelled, so its bitmap never lands here.
     */
    public void fillNormalImageView(Context context, String url) {
        cancelLoad();
        // Removes any custom view left by an earlier fill. It also detaches the image view,
        // because addView below would throw if it still had this parent.
        removeAllViews();
        addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Cleared so an empty URL or a failed load shows nothing, not the earlier image.
        normalImageView.setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        imageLoader = new AcbImageLoader(context);
        imageLoader.setTargetSizePX(targetWidth, targetHeight);
        if (bitmapConfig != null) {
            imageLoader.setBitmapConfig(bitmapConfig);
        }
        imageLoader.loadRemote(context, url, null, new AcbImageLoaderListener() {
            @Override
            public void imageFailed(AcbError error) {
                AcbLog.d("AcbNativeAdPrimaryView", "image load failed: " + error);
            }

            @Override
            public void imageLoaded(Bitmap bitmap) {
                normalImageView.setImageBitmap(bitmap);
            }
        }, null);
    }

    /**
     * The view must have no parent; it fills the slot.
     */
    public void fillCustomView(View view) {
        // Cancelled so a late bitmap cannot appear if the image view is shown again by a later
        // fill.
        cancelLoad();
        removeAllViews();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void cancelLoad() {
        if (imageLoader != null) {
            imageLoader.cancel();
            imageLoader = null;
        }
    }

    public ImageView getNormalImageView() {
        return normalImageView;
    }

    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        // Applies at once, to the current image and to later ones.
        normalImageView.setScaleType(scaleType);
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
