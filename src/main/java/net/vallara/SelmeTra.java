package net.vallara;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalralio.framework.unity.UnityReflection;

import net.vallara.ads.base.AcbAdAdapterManager;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.countrycode.AcbCountryCodeManager;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.goldeneye.config.AcbAdConfig;

/**
 * Starts the SDK: the application, the GoldenEye ad config behind AdConfig, the vendor SDKs,
 * launch info, session tracking and the country code. A second call does nothing.
 */
public class SelmeTra {
    /**
     * The GoldenEye config's name, which is also the asset it is first filled from.
     */
    public static final String CONFIG_NAME = "goldeneye_ad_config.json";
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static SelmeTra instance;
    private boolean initialized;

    public static synchronized SelmeTra getInstance() {
        if (instance == null) {
            instance = new SelmeTra();
        }
        return instance;
    }

    /**
     * The flag is set before the steps run, so a call after a failed step does not retry them. The
     * lock makes concurrent first calls run the steps once.
     */
    public synchronized void initializeFromGoldenEye(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        AcbApplicationHelper.init(application);
        // Set before the adapters are initialised at the end, since AdmobNativeAdapter reads its
        // app id from AdConfig.
        AdConfig.setConfig(new AcbAdConfig(application, CONFIG_NAME, 0, "", "", "", 0, 0, "", null));
        // Called here only so the manager exists from startup.
        AcbCountryCodeManager.getInstance();
        AcbVersionControlUtils.initLaunchInfo(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                AcbSessionMgr.onActivityStart(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // isFinishing tells a finished activity from one that was only backgrounded.
                AcbSessionMgr.onActivityStop(activity, activity.isFinishing());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // The Unity activity started before the SDK did, so it is counted here.
        Activity unityActivity = UnityReflection.GetUnityActivity();
        // A Unity activity that is already finishing is not counted as started.
        if (unityActivity != null && !unityActivity.isFinishing()) {
            AcbSessionMgr.onActivityStart(unityActivity);
        }
        // Runs last, after config, launch info and session tracking are in place.
        AcbAdAdapterManager.init(application);
    }
}
