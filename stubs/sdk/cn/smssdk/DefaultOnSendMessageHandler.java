/* Stand-in for the SMS verification SDK: the send-message handler that never stops sending. */
package cn.smssdk;

public class DefaultOnSendMessageHandler implements OnSendMessageHandler {

	public boolean onSendMessage(String phone, String content) {
		return false;
	}

}
