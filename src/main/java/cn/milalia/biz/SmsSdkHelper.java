/*
 * Wraps an SMS SDK that is reached only through reflection and dynamic proxies, so none of its
 * types are needed at compile time. The constructor imports SMSSDK and calls
 * setAskPermisionOnReadContact with true; RegisterPageWrapper.show runs it before showing the
 * page. EventCallback creates the SDK's ReflectableEnventHandler, registers itself under message
 * codes 1 to 4, and maps those codes to overridable hooks; getTarget passes that object to the
 * page. SendMessageHandlerProxy builds a proxy over the interfaces of DefaultOnSendMessageHandler
 * and routes onSendMessage to handleSendMessage. Any absent SDK class makes these constructors
 * throw.
 */
package cn.milalia.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mob.tools.utils.ReflectHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SmsSdkHelper {

	public SmsSdkHelper(final Context context) throws Throwable {
		ReflectHelper.importClass("cn.smssdk.SMSSDK");

		ReflectHelper.invokeStaticMethod("SMSSDK", 
				"setAskPermisionOnReadContact", new Object[] { true });
	}

	public static class EventCallback implements Handler.Callback {

		private Object target;

		public EventCallback() throws Throwable {
			ReflectHelper.importClass("cn.smssdk.ReflectableEnventHandler");
			target = ReflectHelper.newInstance("ReflectableEnventHandler", new Object[0]);
			
			// The codes 1 to 4 passed here must match the cases in handleMessage.
			ReflectHelper.invokeInstanceMethod(target, "setOnRegisterCallback", new Object[] { 1, this });
			ReflectHelper.invokeInstanceMethod(target, "setBeforeEventCallback", new Object[] { 2, this });
			ReflectHelper.invokeInstanceMethod(target, "setAfterEventCallback", new Object[] { 3, this });
			ReflectHelper.invokeInstanceMethod(target, "setOnUnregisterCallback", new Object[] { 4, this });
		}

		public final boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				onRegister();
				break;
			case 2:
				{
					// For code 2, obj is an array of the event and its data; for code 3 it is
					// event, result and data.
					Object[] objs = (Object[]) msg.obj;
					onBeforeEvent((Integer) objs[0], objs[1]);
				}
				break;
			case 3:
				{
					Object[] objs = (Object[]) msg.obj;
					onAfterEvent((Integer) objs[0], (Integer) objs[1], objs[2]);
				}
				break;
			case 4:
				onUnregister();
				break;
			}
			return false;
		}

		public void onRegister() {
		}

		public void onBeforeEvent(int event, Object data) {
		}

		public void onAfterEvent(int event, int result, Object data) {
			// A result of 0 means data holds a Throwable, whose stack trace is printed.
			if (result == 0) {
				((Throwable) data).printStackTrace();
			}
		}

		public void onUnregister() {
		}

		public final Object getTarget() {
			return target;
		}

	}

	public static class SendMessageHandlerProxy implements InvocationHandler {

		private Object proxy;

		public SendMessageHandlerProxy() throws Throwable {
			Class<?> cls = Class.forName("cn.smssdk.DefaultOnSendMessageHandler");
			proxy = Proxy.newProxyInstance(cls.getClassLoader(),
					cls.getInterfaces(), this);
		}

		public Object getProxy() {
			return proxy;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			if ("onSendMessage".equals(method.getName())) {
				return handleSendMessage((String) args[0], (String) args[1]);
			} else {
				// Every other call, such as Object methods, is run against this handler object.
				return method.invoke(this, args);
			}
		}

		/**
		 * Subclasses override this; the default returns false for every message.
		 */
		public boolean handleSendMessage(String phone, String content) {
			return false;
		}

	}

	public static class RegisterPageWrapper {

		private Object page;

		public RegisterPageWrapper() throws Throwable {
			ReflectHelper.importClass("cn.smssdk.gui.RegisterPage");
			page = ReflectHelper.newInstance("RegisterPage", new Object[0]);
		}

		public void setRegisterCallback(EventCallback cb) throws Throwable {
			ReflectHelper.invokeInstanceMethod(page, "setRegisterCallback",
					new Object[] { cb.getTarget() });
		}

		public void show(Context context) throws Throwable {
			// Built only for its side effect of setting the SDK flag before the page is shown.
			new SmsSdkHelper(context);
			ReflectHelper.invokeInstanceMethod(page, "show",
					new Object[] { context });
		}

		public void setSendMessageHandler(SendMessageHandlerProxy proxy)
				throws Throwable {
			ReflectHelper.invokeInstanceMethod(page, "setOnSendMessageHandler",
					new Object[] { proxy.getProxy() });
		}

	}

}
