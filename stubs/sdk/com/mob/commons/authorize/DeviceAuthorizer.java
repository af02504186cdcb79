/* Stand-in for the maker's device authorization: a stable device id (duid) kept on the device. */
package com.mob.commons.authorize;

import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;

import java.util.UUID;

public class DeviceAuthorizer {

	public static synchronized String authorize(SHAREREC product) {
		SharedPreferences sp = MobSDK.getContext().getSharedPreferences("mob_device", 0);
		String duid = sp.getString("duid", null);
		if (duid == null) {
			duid = UUID.randomUUID().toString();
			sp.edit().putString("duid", duid).commit();
		}
		return duid;
	}

}
