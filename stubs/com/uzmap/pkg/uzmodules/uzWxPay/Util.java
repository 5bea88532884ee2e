package com.uzmap.pkg.uzmodules.uzWxPay;

import android.content.Context;

/**
 * Stand-in for the APICloud engine's WeChat Pay module utilities, which can't be had here: the
 * same app id as the WeChat module, from the app's configuration.
 */
public class Util {

	public static String getAppId(Context context) {
		return com.uzmap.pkg.uzmodules.uzWx.utils.Util.getAppId(context);
	}
}
