/*
 * Keeps the signed-in account in a private SharedPreferences file taken from MobSDK's context on
 * every call: the tokens, user id, nickname, password, and a user-info map stored as JSON through
 * Hashon. MobSDK.init must have run before any call, because prefs() reads the context each time.
 * Writes use commit(), so a value is saved before the next read.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;

// 账户信息，保存在 MobSDK 上下文的 SharedPreferences 中
public class AccountStore {
	private static AccountStore instance;

	/**
	 * Created on first use; synchronized so that concurrent first callers share one instance.
	 */
	public static synchronized AccountStore getInstance() {
		if (instance == null) {
			instance = new AccountStore();
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return MobSDK.getContext().getSharedPreferences("milalia_account", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// commit() writes synchronously, unlike apply(), so a getter called right after sees the
		// new value.
		prefs().edit().putString(key, value).commit();
	}

	public String getToken() {
		return prefs().getString("token", null);
	}

	public void setToken(String token) {
		put("token", token);
	}

	public String getAuthToken() {
		return prefs().getString("authtoken", null);
	}

	public void setAuthToken(String authToken) {
		put("authtoken", authToken);
	}

	public String getUserId() {
		return prefs().getString("userid", null);
	}

	public void setUserId(String userId) {
		put("userid", userId);
	}

	public void setNickname(String nickname) {
		put("nickname", nickname);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public HashMap<String, Object> getUserInfo() {
		// When nothing has been saved it parses the text {} instead, so callers get an object
		// rather than null.
		return new Hashon().fromJson(prefs().getString("userinfo", "{}"));
	}

	public void setUserInfo(HashMap<String, Object> userInfo) {
		put("userinfo", new Hashon().fromHashMap(userInfo));
	}

}
