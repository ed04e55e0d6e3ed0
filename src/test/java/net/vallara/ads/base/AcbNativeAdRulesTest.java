package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.LinearLayout;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.testing.Builds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcbNativeAdRulesTest {

    /**
     * Only package name, title and body vary. The other fields are empty, and registering does
     * nothing.
     */
    private static class TestNativeAd extends AcbNativeAd {
        private final String packageName;
        private final String title;
        private final String body;

        TestNativeAd(String packageName, String title, String body) {
            super(new AcbVendorConfig.Builder("AdmobNative", "unit-1").build());
            this.packageName = packageName;
            this.title = title;
            this.body = body;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public String getSubtitle() {
            return "";
        }

        @Override
        public String getCallToAction() {
            return "";
        }

        @Override
        public String getImageUrl() {
            return "";
        }

        @Override
        public String getIconUrl() {
            return "";
        }

        @Override
        public void unregister() {
        }

        @Override
        protected void onRegister(View adContainerView, List<View> extraClickableViews) {
        }

        @Override
        protected boolean needShowFullAd(AcbNativeAdContainerView view) {
            return false;
        }
    }

    /**
     * Sets the build back to release so debug behaviour does not carry into other tests.
     */
    @After
    public void releaseBuild() throws Exception {
        Builds.release();
    }

    @Test
    public void adsAreEqualByPackageNameWhenBothHaveOneElseByTitleAndBody() {
        // When both ads have a package name, only it is compared, and differing titles and bodies
        // are ignored.
        assertEquals(new TestNativeAd("com.game", "A", "a"), new TestNativeAd("com.game", "B", "b"));
        assertNotEquals(new TestNativeAd("com.game", "A", "a"), new TestNativeAd("com.other", "A", "a"));
        // When one package name is empty, title and body decide.
        assertEquals(new TestNativeAd("com.game", "A", "a"), new TestNativeAd("", "A", "a"));
        assertNotEquals(new TestNativeAd("", "A", "a"), new TestNativeAd("", "A", "b"));
        // A null package name counts as empty, and null titles and bodies match each other.
        assertEquals(new TestNativeAd(null, null, null), new TestNativeAd("", null, null));
        assertFalse(new TestNativeAd("com.game", "A", "a").equals("com.game"));
    }

    @Test
    public void aReleasedAdFailsToFillOnlyInDebugBuildsWithWhereItWasReleasedUnlessTheCheckIsHidden() throws Exception {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        TestNativeAd ad = new TestNativeAd("com.game", "A", "a");
        ad.release();
        assertTrue(ad.isAdReleased());
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(RuntimeEnvironment.getApplication());
        container.addContentView(new LinearLayout(RuntimeEnvironment.getApplication()));
        // In a release build, filling a released ad does not throw.
        container.fillNativeAd(ad);

        Builds.debug();
        try {
            container.fillNativeAd(ad);
            fail("a released ad was filled in a debug build");
        } catch (AssertionError expected) {
            // The message is the vendor type in upper case plus " has released". The cause is the
            // throwable recorded at release.
            assertEquals("ADMOBNATIVE has released", expected.getMessage());
            assertSame(ad.getLocationThrowable(), expected.getCause());
        }
        // With the check hidden, even a debug build fills a released ad.
        container.hideAdReleaseCheck();
        container.fillNativeAd(ad);
    }
}
