/*
 * Unit tests that need no server: TaskCallback's handling of success and error messages,
 * MilaLiaApi.formatTimeAgo's choice of unit, ApiBase.ApiTask's routing of errors, and
 * ErrorLogger's debug switch. Messages are built by hand with arg1 1 for success and 0 for error,
 * the same codes ServerCase.Result reads.
 */
package cn.milalia.biz;

import android.app.Dialog;
import android.os.Message;
import android.util.Log;

import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.milalia.core.biz.ApiBase;
import cn.milalia.core.biz.ErrorLogger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TaskCallbackTest {

	@Before
	public void setUp() {
		MobSDK.init(RuntimeEnvironment.getApplication(), "testkey");
	}

	private static Message message(int arg1, Object obj) {
		Message msg = new Message();
		msg.arg1 = arg1;
		msg.obj = obj;
		return msg;
	}

	@Test
	public void successDismissesDialogAndCallsOnSuccess() {
		// A dialog that is showing and set on the callback must be dismissed when the success
		// answer arrives.
		Dialog dialog = new Dialog(RuntimeEnvironment.getApplication());
		dialog.show();
		final Object[] got = new Object[1];
		TaskCallback callback = new TaskCallback() {
			public void onSuccess(Object data) {
				got[0] = data;
			}
		};
		callback.setDialog(dialog);
		callback.handleMessage(message(1, "result"));
		assertFalse(dialog.isShowing());
		assertEquals("result", got[0]);
	}

	@Test
	public void errorToastsDescriptionElseErrorKeyElseDefault() {
		TaskCallback callback = new TaskCallback();
		// The error text is the Throwable's message; when it is JSON with a description, that
		// description is toasted.
		callback.handleMessage(message(0, new Throwable("{\"status\":401,\"description\":\"Wrong name or password\"}")));
		assertEquals("Wrong name or password", ShadowToast.getTextOfLatestToast());
		// A message that is not JSON falls back to the default text, Operation failed.
		callback.handleMessage(message(0, new Throwable("not json")));
		assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
		// With an error key set, JSON without a description shows that string resource instead,
		// here Installed.
		callback.setErrorKey("srec_app_installed");
		callback.handleMessage(message(0, new Throwable("{\"status\":500}")));
		assertEquals("Installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formatTimeAgoPicksTheUnit() {
		long now = System.currentTimeMillis();
		// Ten seconds counts as less than a minute.
		assertEquals("less than a minute", MilaLiaApi.formatTimeAgo(now - 10 * 1000L));
		assertEquals("5 minutes ago", MilaLiaApi.formatTimeAgo(now - 5 * 60 * 1000L));
		// Evaluated left to right, 800*24*3600 is 69,120,000 and still fits in an int, and 1000L
		// then makes the product a long, 69,120,000,000 ms. 800 days, about 2.2 years, reads as 2
		// years ago.
		assertEquals("2 years ago", MilaLiaApi.formatTimeAgo(now - 800 * 24 * 3600 * 1000L));
	}

	@Test
	public void apiTaskHandsAThrowToOnError() throws Exception {
		final Throwable[] got = new Throwable[1];
		ApiBase.ApiTask task = new ApiBase.ApiTask("failing") {
			protected void execute() throws Throwable {
				throw new IllegalStateException("failed");
			}

			protected void onError(Throwable t) {
				got[0] = t;
			}
		};
		// join() waits until run() has finished, so got[0] is set and visible to this thread.
		task.start();
		task.join();
		assertEquals("failed", got[0].getMessage());
	}

	@Test
	public void debugLinesOnlyInDebugMode() {
		// With debug off, the d line must not appear, while w logs regardless of the switch.
		MilaLiaApi.setDebugMode(false);
		ErrorLogger.getInstance().d("hidden");
		ErrorLogger.getInstance().w(new Throwable("warning"));
		MilaLiaApi.setDebugMode(true);
		ErrorLogger.getInstance().d("shown");
		MilaLiaApi.setDebugMode(false);
		String logs = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MilaLia")) {
			logs += item.type + ":" + (item.msg == null ? item.throwable.getMessage() : item.msg) + ";";
		}
		// Only the warning and the line logged while debug was on remain; each item's type is its
		// Log priority.
		assertEquals(Log.WARN + ":warning;" + Log.DEBUG + ":shown;", logs);
	}

}
