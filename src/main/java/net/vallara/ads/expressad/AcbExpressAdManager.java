/*
 * Keeps process-wide express-ad state behind a lazily created, synchronized singleton: one
 * ExpressAdProvider dispatcher that maps placement names to PlacementControllers, plus the
 * application context. activePlacementInProcess runs init itself and then enables the named
 * placements on the dispatcher. After init, both a config-change listener and a local country-code
 * broadcast make the dispatcher reload its placements. Loaders and preload ask getAdLoader for a
 * placement's controller.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.remotetheme.NativeAdThemeManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PoolConfig;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

/**
 * 广告管理类，它维护了一个目前活跃的AcbExpressAd广告流信息，所有的广告加载实例都会在它上面去寻找将要加载广告的广告加载器。
 * 广告加载器可以通过调用{@link #init} 进行手动初始化，除此之外，所有的广告展示位置都需要进行{@link #activePlacementInProcess} 的调用。
 * 所有具有唯一性的资源都会维护在这个类中
 * <p>
 * 所有的广告创建行为都需要有AcbExpressAdLoader对象，你可以创建一个AcbExpressAdLoader对象然后对它进行加载大量广告的操作
 *
 */

public class AcbExpressAdManager {
    private static AcbExpressAdManager instance = null;
    private CountryCodeReceiver countryCodeReceiver;

    private boolean initialized = false;
    private ExpressAdProvider dispatcher;
    private Context appContext;
    /**
     * This flag is only stored and read back through its getter and setter; nothing in this class
     * acts on it.
     */
    private boolean useFlurryForAutoClick = false;

    private AcbExpressAdManager() {
        dispatcher = new ExpressAdProvider();
    }

    public static synchronized AcbExpressAdManager getInstance() {
        if (instance == null) {
            instance = new AcbExpressAdManager();
        }
        return instance;
    }

    /**
     * 广告预缓存，可以进行批量预缓存
     * @param n 所需缓存的数量，应该大于0
     * @param placementName 所需要缓存的广告placement信息，必须是一个合法的、确实存在的广告
     *
     */
    public static void preload(int n, String placementName) {

        // A count of zero or less and an empty name are rejected. A null name throws here, because
        // length() is called on it.
        if (n <= 0 || placementName.length() == 0) {
            AcbLog.d("Parameter is not legal");
            return;
        }

        AcbExpressAdManager manager = AcbExpressAdManager.getInstance();

        PlacementController controller = manager.getAdLoader(AcbApplicationHelper.getContext(), placementName);
        // If the dispatcher yields no controller for the name, preloading is skipped without
        // logging.
        if (controller == null) {
            return;
        }
        controller.preloadAds(AcbApplicationHelper.getContext(), n);

    }

    PlacementController getAdLoader(Context context,final String placementName) {
        return dispatcher.getController(context, placementName);

    }

    /**
     * Registers a remote theme for the placement. The cast requires a PlacementConfig, and the URL
     * is built from appContext, which only init assigns.
     */
    protected void cacheAdConfig(PoolConfig poolConfig) {
        if (poolConfig != null) {
            PlacementConfig placementConfig = (PlacementConfig) poolConfig;
            String remoteThemeUrl = placementConfig.getCustomUi().getUrl(appContext);
            NativeAdThemeManager.getInstance().registerTheme(poolConfig.getPlacementName(),
                    new NativeAdThemeManager.ThemeInfo(remoteThemeUrl));
        }
    }


        /**
         * 这个函数可以保证广泛处于一个ACTIVE状态，使得广告可以被请求加载
         *
         * @param placements 需要保持ACTIVE状态的广告位置
         */
    public void activePlacementInProcess(final String... placements) {
        AcbLog.i("SelmeTraInit","AcbExpressAdManager  activePlacementInProcess ");
        // Runs init first so the theme manager and reload triggers exist before any placement is
        // enabled. Repeated calls return early from init.
        getInstance().init(AcbApplicationHelper.getApplication());
        if (placements != null && placements.length > 0) {
            dispatcher.enablePlacements(placements);
            // The active names are also stored in AdConfig under CONFIG_PLACEMENTS. A null or
            // empty array changes neither the dispatcher nor the config.
            AdConfig.putExtraData("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.i("SelmeTraInit","AcbExpressAdManager  activePlacementInProcess  end");
    }



    /**
     *  这个函数可以使广告位置退出ACTIVE状态。
     *
     * @param placements  需要保持DEACTIVE状态的广告位置
     */
    public void deactivePlacementInProcess(final String... placements) {
        AcbLog.i("SelmeTraInit", "AcbExpressAdManager  deactivePlacementInProcess ");
        if (placements != null && placements.length > 0) {
            dispatcher.disablePlacements(placements);
        }
        AcbLog.i("SelmeTraInit","AcbExpressAdManager  deactivePlacementInProcess end");

    }

    public ExpressAdProvider getDispatcher() {
        return dispatcher;
    }


    public synchronized void init(Application application) {
        // The flag is set under the method lock before setup, so the listener and receiver are
        // registered once per process however often init is called.
        if (initialized) {
            return;
        }
        AcbLog.i("SelmeTraInit", "AcbExpressAdManager  init");

        initialized = true;
        appContext = application.getApplicationContext();
        NativeAdThemeManager.getInstance().init(appContext);

        // Any ad config change makes the dispatcher reload its placements.
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                dispatcher.reloadPlacements();
            }
        });

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
        countryCodeReceiver = new CountryCodeReceiver();
        // The receiver goes through the local broadcast manager, so only broadcasts sent inside
        // this app can trigger it.
        LocalBroadcastManager
                .getInstance(application.getApplicationContext())
                .registerReceiver(countryCodeReceiver, iFilter);
        AcbLog.i("SelmeTraInit","AcbExpressAdManager  init  end ");
    }

    public boolean isUseFlurryForAutoClick() {
        return useFlurryForAutoClick;
    }

    /**
     * 这个方法应该在 application 中的 onActivityStopByApp 方法中调用
     */
    public void onActivityStopByApp() {
        TouchKeyLayout.sendLeaveByApp();
    }

    /**
     * @param useFlurryForAutoClick 是否用 Flurry 统计自动点击，默认为false。
     */
    public void setUseFlurryForAutoClick(boolean useFlurryForAutoClick) {
        this.useFlurryForAutoClick = useFlurryForAutoClick;
    }


    /**
     * On the country-code action filtered in init, this reloads the dispatcher's placements, just
     * as a config change does.
     */
    class CountryCodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            dispatcher.reloadPlacements();
        }

    }
}
