/*
 * ApiTask runs execute() on its own named thread and hands any Throwable to onError, Errors
 * included, instead of letting the thread die with it.
 */
package cn.milalia.core.biz;

public class ApiBase {
	// 客户端平台：1 为 Android
	protected static final int recPlat = 1;

	// 在独立线程中执行请求，异常交给 onError
	public static abstract class ApiTask extends Thread {

		public ApiTask(String name) {
			super(name);
		}

		public final void run() {
			try {
				execute();
			} catch (Throwable t) {
				onError(t);
			}
		}

		protected abstract void execute() throws Throwable;

		protected abstract void onError(Throwable t);
	}

}
