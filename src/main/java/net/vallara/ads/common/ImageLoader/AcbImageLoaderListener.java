/*
 * Callback pair through which the image loader reports a decoded bitmap or an error.
 */
package net.vallara.ads.common.ImageLoader;

import android.graphics.Bitmap;

import net.vallara.ads.common.utils.AcbError;

public interface AcbImageLoaderListener {
    public void imageFailed(AcbError error);

    public void imageLoaded(Bitmap bitmap);
}
