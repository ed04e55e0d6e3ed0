/*
 * Parses one placement's map into typed express ad settings. The parent parses pool-level values;
 * this class then adds auto-refresh, custom UI URLs, switch animation style and image compression.
 * Each vendor entry becomes a PlacementVendorConfig, which adds an ad size, a flash button setup
 * and a show-preemption flag, and hands the size and flash setup to the vendor config it creates.
 * CustomUiConfig and AutoRefreshConfig each wrap their own sub-map.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Map;

import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PoolConfig;

public class PlacementConfig extends PoolConfig {
	/**
	 * Fallback size, used when "size" is absent or holds a negative value, and the fallback
	 * animation style.
	 */
	private final int defaultWidth = 300;
	private final int defaultHeight = 250;
	private final String defaultAnimationStyle = "SwitchStyle1";

	private AutoRefreshConfig autoRefresh;
	private CustomUiConfig customUi;
	private String animationStyle;
	private boolean compressImage;

	protected PlacementConfig(String placementId, Map<String, ?> placementConfig) {
		super(placementId, placementConfig);
	}

	/**
	 * Returns null for a null or empty map, so a caller can treat null as "not configured".
	 */
	public static net.vallara.ads.expressad.PlacementConfig create(String placementId, Map<String, ?> placementConfig) {
		if (placementConfig == null || placementConfig.size() == 0) {
			return null;
		}
		return new net.vallara.ads.expressad.PlacementConfig(placementId, placementConfig);
	}

	@Override
	protected PoolConfig.PlacementConfig createPlacement(String poolName, Map<String, ?> placementConfigMap, PoolConfig.PreCacheConfig preCacheConfig) {
		return new PlacementVendorConfig(placementConfigMap, poolName, preCacheConfig);
	}

	@NonNull
	AutoRefreshConfig getAutoRefresh() {
		return autoRefresh;
	}

	@NonNull
	public CustomUiConfig getCustomUi() {
		return customUi;
	}

	String getAnimationStyle() {
		return animationStyle;
	}

	boolean isCompressImage() {
		return compressImage;
	}

	@Override
	protected void parseConfig(String poolName, Map<String, ?> configMap) {
		// The parent parses first; the express fields then read the same map with their own
		// defaults: animation "SwitchStyle1" and no image compression.
		super.parseConfig(poolName, configMap);
		Map<String, ?> autoRefreshMap = AcbMapUtils.getMap(configMap, "autoRefresh");
		autoRefresh = AutoRefreshConfig.create(autoRefreshMap);

		customUi = new CustomUiConfig(configMap);

		animationStyle = AcbMapUtils.optString(configMap, defaultAnimationStyle, "switchAnimationStyle");

		compressImage = AcbMapUtils.optBoolean(configMap, false, "needCompressImage");
	}

	public class PlacementVendorConfig extends PoolConfig.PlacementConfig {
		private AcbExpressVendorConfig.AdSize adSize;
		private AcbExpressVendorConfig.FlashBubbleConfig flashBubble;
		private ShowPreemptionConfig showPreemption;

		protected PlacementVendorConfig(Map<String, ?> placementConfig, String poolName, PoolConfig.PreCacheConfig preCacheConfig) {
			super(placementConfig, poolName,preCacheConfig);
		}

		@Override
		protected void parseConfig(Map<String, ?> config, String poolName, PoolConfig.PreCacheConfig preCacheConfig) {
			// Starts at 300 by 250 and keeps that when "size" is missing. Each side falls back on
			// its own, so width -5 with height 100 gives 300 by 100, while a 0 is kept.
			int width = defaultWidth, height = defaultHeight;
			Map<String, ?> size = AcbMapUtils.getMap(config, "size");
			if (size != null) {
				width = AcbMapUtils.optInteger(size, defaultWidth, "width");
				if (width < 0) {
					width = defaultWidth;
				}
				height = AcbMapUtils.optInteger(size, defaultHeight, "height");
				if (height < 0) {
					height = defaultHeight;
				}
			}
			adSize = new AcbExpressVendorConfig.AdSize(width, height);
			// The flash button block may be absent; the defaults passed here are enabled, no
			// bubble, the class default count and an interval of 1000.
			Map<String, ?> flashButton = AcbMapUtils.getMap(config, "flashButton");
			flashBubble = new AcbExpressVendorConfig.FlashBubbleConfig();
			flashBubble.setEnable(AcbMapUtils.optBoolean(flashButton, true, "enable"));
			flashBubble.setNeedBubble(AcbMapUtils.optBoolean(flashButton, false, "needBubble"));
			flashBubble.setAnimationCount(AcbMapUtils.optInteger(flashButton, AcbExpressVendorConfig.FlashBubbleConfig.COUNT_DEFAULT, "animationCount"));
			flashBubble.setAnimationInterval(AcbMapUtils.optInteger(flashButton, 1000, "animationInterval"));
			showPreemption = new ShowPreemptionConfig(AcbMapUtils.getMap(config, "showPreemption"));
			// createVendor reads adSize and flashBubble, so both are set before the parent parse
			// runs on the same map.
			super.parseConfig(config, poolName, preCacheConfig);
		}

		/**
		 * Returns the preemption setting parsed for this vendor entry.
		 */
		@NonNull
		public ShowPreemptionConfig getShowPreemption() {
			return showPreemption;
		}

		@Override
		protected AcbVendorConfig createVendor(Map<String, ?> configMap, String poolName, PoolConfig.PreCacheConfig preCacheConfig) {
			// A null vendor config is returned as is. Only a created one gets flashBubble, so
			// every vendor of this entry shares that one object.
			AcbExpressVendorConfig vendorConfig = AcbExpressVendorConfig.createVendorConfig(configMap, poolName, adSize, preCacheConfig);
			if (vendorConfig != null) {
				vendorConfig.setFlashBubbleConfig(flashBubble);
			}
			return vendorConfig;
		}
		public class ShowPreemptionConfig {
			private boolean enabled = false;

			ShowPreemptionConfig(Map<String, ?> config) {
				// Stays off unless the map sets "enable" to true.
				enabled = AcbMapUtils.optBoolean(config, false, "enable");
			}

			public boolean isEnabled() {
				return enabled;
			}
		}
	}

	public static class CustomUiConfig {
		final ScreenSizeUrlResolver urlSelector;

		private CustomUiConfig(Map<String, ?> config) {
			// A non-empty "default" URL wins and the per-size URLs are ignored. Otherwise all
			// three size URLs go to the resolver, empty ones included.
			String url = AcbMapUtils.optString(config, "", "customUiRemoteUrl", "default");
			if (!TextUtils.isEmpty(url)) {
				urlSelector = new ScreenSizeUrlResolver(url);
				return;
			}
			String urlSmall = AcbMapUtils.optString(config, "", "customUiRemoteUrl", "small");
			String urlNormal = AcbMapUtils.optString(config, "", "customUiRemoteUrl", "normal");
			String urlLarge = AcbMapUtils.optString(config, "", "customUiRemoteUrl", "large");
			urlSelector = new ScreenSizeUrlResolver(urlSmall, urlNormal, urlLarge);
		}

		public String getUrl(Context context) {
			return urlSelector.resolveUrl(context);
		}
	}

	public static class AutoRefreshConfig {
		private final boolean defaultEnabled = false;
		private final int defaultInterval = 10;
		final boolean enabled;
		final int interval;

		static AutoRefreshConfig create(Map<String, ?> autoRefreshConfig) {
			return new AutoRefreshConfig(autoRefreshConfig);
		}

		/**
		 * Refresh is off with an interval of 10 unless the map says otherwise; the interval is
		 * used as given, with no range check.
		 */
		private AutoRefreshConfig(Map<String, ?> config) {
			enabled = AcbMapUtils.optBoolean(config, defaultEnabled, "enable");
			interval = AcbMapUtils.optInteger(config, defaultInterval, "interval");
		}

		public boolean isEnabled() {
			return enabled;
		}

		public int getInterval() {
			return interval;
		}
	}
}
