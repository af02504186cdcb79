/* Stand-in for the maker's SDK core: keeps the host's context and the app key. */
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context context;
	private static String appkey;

	public static void init(Context ctx, String key) {
		context = ctx.getApplicationContext();
		appkey = key;
	}

	public static Context getContext() {
		return context;
	}

	public static String getAppkey() {
		return appkey;
	}

}
