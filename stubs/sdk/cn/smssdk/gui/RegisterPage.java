/* Stand-in for the SMS verification SDK: page asking for a phone number and sending it a code. */
package cn.smssdk.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Random;

import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.ReflectableEnventHandler;
import cn.smssdk.SMSSDK;

public class RegisterPage {
	private ReflectableEnventHandler callback;
	private OnSendMessageHandler sendHandler;

	public void setRegisterCallback(ReflectableEnventHandler callback) {
		this.callback = callback;
	}

	public void setOnSendMessageHandler(OnSendMessageHandler handler) {
		sendHandler = handler;
	}

	public void show(Context context) {
		final EditText phone = new EditText(context);
		new AlertDialog.Builder(context)
				.setTitle("Phone number")
				.setView(phone)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send(phone.getText().toString());
					}
				})
				.show();
	}

	private void send(String phone) {
		// Unlike the SDK's page, which asks its service to send a code and reports the result
		// later, this stub sends nothing and reports completion at once.
		String content = "Verification code: " + (1000 + new Random().nextInt(9000));
		if (sendHandler != null && sendHandler.onSendMessage(phone, content)) {
			return;
		}
		if (callback != null) {
			int event = SMSSDK.EVENT_GET_VERIFICATION_CODE;
			callback.beforeEvent(event, phone);
			callback.afterEvent(event, SMSSDK.RESULT_COMPLETE, phone);
		}
	}

}
