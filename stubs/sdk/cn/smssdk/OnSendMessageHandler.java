/* Stand-in for the SMS verification SDK: asked before a code is sent; true stops sending. */
package cn.smssdk;

public interface OnSendMessageHandler {

	boolean onSendMessage(String phone, String content);

}
