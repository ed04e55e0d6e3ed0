package net.vallara.ads.common.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AcbImageCacheTest {
    /** A 2x2 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

    @Test
    public void aDecodedImageIsKeptInMemoryByPathAndDecodeOptionsUntilRemoved() throws Exception {
        File file = File.createTempFile("cached", ".png");
        Files.write(file.toPath(), Base64.getDecoder().decode(PNG));
        String path = file.getPath();
        AcbImageLoader loader = new AcbImageLoader(RuntimeEnvironment.getApplication());
        Bitmap decoded = loader.loadLocal(path);
        assertNotNull(decoded);
        // With the file gone, every later hit must come from the memory cache.
        assertTrue(file.delete());

        assertSame(decoded, loader.loadLocal(path));
        assertSame(decoded, loader.getCachedBitmap(path));
        AcbImageLoader rgb565 = new AcbImageLoader(RuntimeEnvironment.getApplication());
        rgb565.setBitmapConfig(Bitmap.Config.RGB_565);
        // The cache key includes the decode config. An RGB_565 loader misses, and with no file it
        // gets null.
        assertNull(rgb565.loadLocal(path));

        loader.removeCache(path);
        assertNull(loader.getCachedBitmap(path));
        // After removal nothing is cached and the file is gone, so the load gives null.
        assertNull(loader.loadLocal(path));
    }

    @Test
    public void aSampleSizeWorkedOutForALargeImageIsNotUsedForTheNextOne() throws Exception {
        File large = File.createTempFile("large", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", large);
        File small = File.createTempFile("small", ".png");
        Files.write(small.toPath(), Base64.getDecoder().decode(PNG));
        AcbImageLoader loader = new AcbImageLoader(RuntimeEnvironment.getApplication());
        // The 64 px image decodes 8 px wide. The 2 px image must then keep its 2 px, not be
        // sampled by 8.
        loader.setTargetSizePX(8, 8);
        assertEquals(8, loader.loadLocal(large.getPath()).getWidth());
        assertEquals(2, loader.loadLocal(small.getPath()).getWidth());
    }
}
