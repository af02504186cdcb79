/* Stand-in for the SMS verification SDK: entry point keeping the read-contacts flag. */
package cn.smssdk;

public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;

	private static boolean askPermission;

	public static void setAskPermisionOnReadContact(boolean ask) {
		askPermission = ask;
	}

}
