/*
 * Handler.Callback that turns a message's arg1 into hooks: 1 is success with obj as data, 0 is an
 * error with obj as the Throwable, 2 is progress with an Integer percent. Success and error first
 * dismiss any dialog set through setDialog. onError toasts a description read from the throwable's
 * message or a string resource, then calls onFinish.
 */
package cn.milalia.biz;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

import cn.milalia.core.biz.ErrorLogger;
import cn.milalia.core.gui.DialogHelper;

public class TaskCallback implements Handler.Callback  {

	private Dialog dialog;
	private String errorKey;
	private boolean showProgress;
	private int progress;

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	public boolean handleMessage(Message msg) {
		if (msg.arg1 == 1) {
			dismissDialog();
			onSuccess(msg.obj);
		} else if (msg.arg1 == 0) {
			dismissDialog();
			onError((Throwable) msg.obj);
		} else if (msg.arg1 == 2) {
			updateProgress((Integer) msg.obj);
		}
		return false;
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void onSuccess(Object data) {
	}

	public void onError(Throwable t) {
		ErrorLogger.getInstance().w(t);
		String desc = null;
		try {
			Hashon hashon = new Hashon();
			// If the message is not JSON or has no description, the catch or else branch shows the
			// errorKey resource instead.
			HashMap<String, Object> res = hashon.fromJson(t.getMessage());
			desc = (String) res.get("description");
			if (!TextUtils.isEmpty(desc)) {
				Toast.makeText(MobSDK.getContext(), desc, Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(errorKey)) {
					// The default is stored in the field, so later errors reuse it.
					errorKey = "srec_operation_failed";
				}

				int rid = ResHelper.getStringRes(MobSDK.getContext(), errorKey);
				Toast.makeText(MobSDK.getContext(), rid, Toast.LENGTH_SHORT).show();
			}
			onFinish();
		} catch (Throwable x) {
			if (TextUtils.isEmpty(errorKey)) {
				errorKey = "srec_operation_failed";
			}

			int rid = ResHelper.getStringRes(MobSDK.getContext(), errorKey);
			Toast.makeText(MobSDK.getContext(), rid, Toast.LENGTH_SHORT).show();
			onFinish();
		}
	}

	public void onFinish() {
	}

	public void updateProgress(int progress) {
		// progress starts at 0, so an update of 0 changes nothing, and an update of 40 writes
		// "40%" only when a dialog exists and showProgress is true.
		if (this.progress != progress) {
			this.progress = progress;
			if (dialog != null && showProgress) {
				DialogHelper.setMessage(dialog, progress + "%");
			}
		}
	}

}
