/*
 * Picks a custom UI URL from the screen width bucket, using either one URL for every size or one
 * URL per size.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ScreenSizeUrlResolver {
	private enum ScreenSize {
		SMALL,
		NORMAL,
		LARGE,
	}

	private Map<ScreenSize, String> urlBySize = new HashMap<>();
	private String defaultUrl;

	ScreenSizeUrlResolver(String defaultUrl) {
		this.defaultUrl = defaultUrl;
	}

	ScreenSizeUrlResolver(String smallUrl, String normalUrl, String largeUrl) {
		urlBySize.put(ScreenSize.SMALL, smallUrl);
		urlBySize.put(ScreenSize.NORMAL, normalUrl);
		urlBySize.put(ScreenSize.LARGE, largeUrl);
	}

	private static ScreenSize cachedScreenSize;

	/**
	 * Computed once and kept in a static field shared by all instances. Up to 340 dp is SMALL, 341
	 * to 380 is NORMAL and anything wider is LARGE, so 360 dp gives NORMAL; an undefined width
	 * also counts as NORMAL.
	 */
	private ScreenSize resolveScreenSize(Context context) {
		if (cachedScreenSize == null) {
			int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
			if (screenWidthDp == Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
				cachedScreenSize = ScreenSize.NORMAL;
			} else if (screenWidthDp <= 340) {
				cachedScreenSize = ScreenSize.SMALL;
			} else if (screenWidthDp <= 380) {
				cachedScreenSize = ScreenSize.NORMAL;
			} else {
				cachedScreenSize = ScreenSize.LARGE;
			}
		}

		return cachedScreenSize;
	}

	String resolveUrl(Context context) {
		// With one URL the map is empty and defaultUrl is returned. With three URLs defaultUrl is
		// null, so an empty entry for the bucket yields null.
		String url = urlBySize.get(resolveScreenSize(context));
		if (TextUtils.isEmpty(url)) {
			return defaultUrl;
		}

		return url;
	}
}
