package net.vallara.ads.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * a class that contains some useful methods of content provider
 */
public class AcbContentProviderUtils {
	/**
	 * append string parameter to a Uri
	 */
	public static Uri appendStringParaToUri(Uri uri, String parameter, String value) {
		// The value is encoded by Uri.Builder; a parameter already present is added again, not
		// replaced.
		return uri.buildUpon().appendQueryParameter(parameter, value).build();
	}

	/**
	 * get string parameter from a uri
	 */
	public static String getStringParamFromUri(Uri uri, String parameter) {
		// Stays "" only if getQueryParameter throws; a missing parameter gives null.
		String value = "";
		try {
			value = uri.getQueryParameter(parameter);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Get base uri of Provider with Class object
	 */
	public static <T> Uri getProviderBaseUri(Context context, Class<T> cls) {
		String name = context.getApplicationContext().getPackageName() + "." + cls.getName();
		return Uri.parse("content://" + name);
	}

	/**
	 * get uri to a specific path in provider with Class object
	 */
	public static <T> Uri getProviderUriForPath(Context context, Class<T> cls, String... paths) {
		Uri baseUri = getProviderBaseUri(context, cls);
		for (String path : paths) {
			baseUri = Uri.withAppendedPath(baseUri, path);
		}
		return baseUri;
	}

	/**
	 * call content provider, retrying while it returns null
	 */
	@Nullable
	public static Bundle call(@NonNull Context context, @NonNull Uri authorityUri, @NonNull String method,
							  @Nullable String arg, @Nullable Bundle extras) {
		Bundle bundle = null;

		try {
			// Up to three calls with 3 ms pauses, then one last call whose result, null or not, is
			// returned: four calls at most.
			for (int i = 0; i < 3; i++) {
				bundle = context.getApplicationContext().getContentResolver().call(authorityUri, method, arg, extras);
				if (bundle != null) {
					return bundle;
				}
				try {
					Thread.sleep(3);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			bundle = context.getApplicationContext().getContentResolver().call(authorityUri, method, arg, extras);
		}
		catch (Throwable e) {
		}

		return bundle;
	}

	/**
	 * call content provider
	 */
	@Nullable
	public static Bundle call(@NonNull Context context, @NonNull Class cls, @NonNull String method,
							  @Nullable String arg, @Nullable Bundle extras) {
		Uri uri = getProviderBaseUri(context, cls);
		return call(context, uri, method, arg, extras);
	}

	/**
	 * call content provider with the application context
	 */
	@Nullable
	public static Bundle call(@NonNull Uri uri, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
		return call(AcbApplicationHelper.getContext(), uri, method, arg, extras);
	}
}
