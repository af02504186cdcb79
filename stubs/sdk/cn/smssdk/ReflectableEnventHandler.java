/* Stand-in for the SMS verification SDK: event handler posting events to Handler.Callbacks. */
package cn.smssdk;

import android.os.Handler;
import android.os.Message;

import com.mob.tools.utils.UIHandler;

public class ReflectableEnventHandler {
	private int registerWhat, beforeWhat, afterWhat, unregisterWhat;
	private Handler.Callback registerCb, beforeCb, afterCb, unregisterCb;

	public void setOnRegisterCallback(int what, Handler.Callback callback) {
		registerWhat = what;
		registerCb = callback;
	}

	public void setBeforeEventCallback(int what, Handler.Callback callback) {
		beforeWhat = what;
		beforeCb = callback;
	}

	public void setAfterEventCallback(int what, Handler.Callback callback) {
		afterWhat = what;
		afterCb = callback;
	}

	public void setOnUnregisterCallback(int what, Handler.Callback callback) {
		unregisterWhat = what;
		unregisterCb = callback;
	}

	public void onRegister() {
		send(registerWhat, null, registerCb);
	}

	public void beforeEvent(int event, Object data) {
		send(beforeWhat, new Object[] { event, data }, beforeCb);
	}

	public void afterEvent(int event, int result, Object data) {
		send(afterWhat, new Object[] { event, result, data }, afterCb);
	}

	public void onUnregister() {
		send(unregisterWhat, null, unregisterCb);
	}

	private static void send(int what, Object obj, Handler.Callback callback) {
		if (callback != null) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			UIHandler.sendMessage(msg, callback);
		}
	}

}
