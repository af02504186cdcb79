/*
 * Tests SmsSdkHelper's wrappers over the SMS SDK's register page, built on the stub RegisterPage.
 * show() opens an AlertDialog holding an EditText. Pressing OK first asks the optional send
 * handler, then reports a before event and an after event, which reach the test's EventCallback
 * once the main looper is idled.
 */
package cn.milalia.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsSdkHelperTest {

	@Before
	public void setUp() {
		MobSDK.init(RuntimeEnvironment.getApplication(), "testkey");
	}

	// shows the page, types the phone, clicks OK; returns what the callback got
	private static Object[] sendFromPage(String phone, SmsSdkHelper.SendMessageHandlerProxy handler) throws Throwable {
		// Slots: the before-event data, the after-event result code, the after-event data. A slot
		// stays null if its event never arrives.
		final Object[] got = new Object[3];
		SmsSdkHelper.EventCallback callback = new SmsSdkHelper.EventCallback() {
			public void onBeforeEvent(int event, Object data) {
				got[0] = data;
			}

			public void onAfterEvent(int event, int result, Object data) {
				got[1] = result;
				got[2] = data;
			}
		};
		SmsSdkHelper.RegisterPageWrapper page = new SmsSdkHelper.RegisterPageWrapper();
		page.setRegisterCallback(callback);
		if (handler != null) {
			page.setSendMessageHandler(handler);
		}
		page.show(Robolectric.buildActivity(Activity.class).setup().get());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(phone);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	@Test
	public void okSendsAndReportsBeforeAndAfterEvent() throws Throwable {
		Object[] got = sendFromPage("13800138000", null);
		assertEquals("13800138000", got[0]);
		// The stub page reports RESULT_COMPLETE, which is -1, so the result is non-zero.
		assertNotEquals(0, got[1]);
		assertEquals("13800138000", got[2]);
	}

	@Test
	public void handlerReturningTrueStopsSending() throws Throwable {
		final String[] asked = new String[1];
		SmsSdkHelper.SendMessageHandlerProxy handler = new SmsSdkHelper.SendMessageHandlerProxy() {
			public boolean handleSendMessage(String phone, String content) {
				asked[0] = phone;
				return true;
			}
		};
		Object[] got = sendFromPage("13900139000", handler);
		assertEquals("13900139000", asked[0]);
		// The handler returned true, so the page stopped before any event and no result code
		// arrived.
		assertNull(got[1]);
		// The object from getProxy reports the handler's own hashCode.
		assertEquals(handler.hashCode(), handler.getProxy().hashCode());
	}

}
