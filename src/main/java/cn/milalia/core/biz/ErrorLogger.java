/*
 * Logs under the tag MilaLia: debug lines only while MilaLiaApi's debug mode is on, warnings
 * always. The flag is read on each call, so switching it takes effect at once.
 */
package cn.milalia.core.biz;

import android.util.Log;

import cn.milalia.biz.MilaLiaApi;

public class ErrorLogger {
	private static final String TAG = "MilaLia";
	private static final ErrorLogger instance = new ErrorLogger();

	public static ErrorLogger getInstance() {
		return instance;
	}

	// 调试信息只在调试模式下输出
	public void d(String msg) {
		if (MilaLiaApi.getDebugMode()) {
			Log.d(TAG, msg);
		}
	}

	public void d(Throwable t) {
		if (MilaLiaApi.getDebugMode()) {
			Log.d(TAG, "", t);
		}
	}

	public void w(Throwable t) {
		Log.w(TAG, t);
	}

}
