/*
 * Lets the user change the password of the camera named by the dev_uid extra and open its share
 * screen. onCreate finds the camera in VideoList.cameraList and the device record in
 * VideoList.DeviceList, matching the UID without regard to case. modifyPassword checks the dialog
 * fields, keeps the new password in newPassword, registers this activity as the camera's listener
 * and sends the set-password request. receiveIOCtrlData handles only the set-password response: on
 * result 0 it writes newPassword into the camera, the DeviceInfo and the database row. onPause
 * removes the listener.
 */
package com.mellalor.P2PHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.NSCamera;
import com.tutk.IOTC.Packet;

/**
 * Settings of an H264 camera (extra dev_uid): changes the camera password by a set-password
 * IOCtrl request and opens the share screen.
 */
public class AdvancedSettingActivity extends Activity implements IRegisterIOTCListener {
	/**
	 * The first camera in VideoList.cameraList whose uid equals dev_uid, ignoring case.
	 */
	private NSCamera camera;
	/**
	 * The matching device record; its DBID picks the database row that is rewritten after a
	 * successful change.
	 */
	private DeviceInfo device;
	private String devUID;
	/** the password sent with the pending request, stored when the camera answers OK */
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_setting_activity);

		Bundle bundle = getIntent().getExtras();
		devUID = bundle.getString("dev_uid");
		// The two lookups are independent. Each stops at its first case-insensitive match, so with
		// duplicate UIDs the earliest entry wins.
		for (NSCamera c : VideoList.cameraList) {
			if (devUID.equalsIgnoreCase(c.uid)) {
				camera = c;
				break;
			}
		}
		for (DeviceInfo dev : VideoList.DeviceList) {
			if (devUID.equalsIgnoreCase(dev.UID)) {
				device = dev;
				break;
			}
		}
		((TextView) findViewById(R.id.advNameTextView)).setText(camera.name);
		((TextView) findViewById(R.id.advUidTextView)).setText("UID:" + camera.uid);

		// modifyPassword never reads its View argument, so it can be called with null to open the
		// dialog as soon as the screen is created.
		if (bundle.getBoolean("isUseDefaultPassword")) {
			modifyPassword(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registration happens only when a request is sent, so an answer that arrives after the
		// screen leaves the front is not handled here.
		camera.unregisterIOTCListener(this);
	}

	/** Opens ShareCameraActivity for this camera. */
	public void share(View v) {
		Intent intent = new Intent(this, ShareCameraActivity.class);
		intent.putExtra("dev_uid", devUID);
		// The model is fixed to H264 here; AdvancedSettingActivityMj forwards its own extras
		// instead.
		intent.putExtra("camera_model", "CAMERA_MODEL_H264");
		startActivity(intent);
	}

	/** The password dialog; the checks follow SetUserActivity's, in the same order. */
	public void modifyPassword(View v) {
		final AlertDialog dlg = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
		dlg.setTitle(R.string.dialog_ModifySecurityCode);
		dlg.setIcon(android.R.drawable.ic_menu_more);
		dlg.setCanceledOnTouchOutside(false);
		// The layout is inflated without a parent because the dialog takes it through setView.
		View view = dlg.getLayoutInflater().inflate(R.layout.modify_security_code, null);
		dlg.setView(view);

		final EditText edtOldPassword = (EditText) view.findViewById(R.id.edtOldPassword);
		final EditText edtNewPassword = (EditText) view.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);
		// The old-password field starts with the password the app holds for the camera.
		edtOldPassword.setText(camera.pwd);

		((Button) view.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldPassword = edtOldPassword.getText().toString();
				String newPwd = edtNewPassword.getText().toString();
				String confirmPassword = edtConfirmPassword.getText().toString();
				// The checks run in a fixed order and stop at the first failure: empty field,
				// confirmation mismatch, new equal to old, then length 6 to 12 plus the format
				// check. For example, "abc12" (5 chars) passes the first three checks and gets the
				// format toast. The dialog stays open on every failure because only the success
				// branch dismisses it.
				if (oldPassword.length() == 0 || newPwd.length() == 0
						|| confirmPassword.length() == 0) {
					showToast(R.string.tips_all_field_can_not_empty);
				} else if (!newPwd.equals(confirmPassword)) {
					showToast(R.string.tips_new_passwords_do_not_match);
				} else if (newPwd.equals(oldPassword)) {
					showToast(R.string.tips_old_new_password_same);
				} else if (newPwd.length() > 12 || newPwd.length() < 6
						|| !CheckPwdFormat.isUserPwdLegal(newPwd)) {
					showToast(R.string.modify_pwd_pwdstring_format_error);
				} else {
					// The response carries only a result code, so the password to store on success
					// is kept here for receiveIOCtrlData.
					newPassword = newPwd;
					// The listener is registered before the request goes out, so the response
					// cannot arrive while no listener is set.
					camera.registerIOTCListener(AdvancedSettingActivity.this);
					// The request goes on AV channel 0 and carries both the old and the new
					// password.
					camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ,
							AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPassword, newPwd));
					dlg.dismiss();
				}
			}
		});
		((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	private void showToast(int resId) {
		Toast.makeText(this, getText(resId), Toast.LENGTH_LONG).show();
	}

	@Override
	public void receiveIOCtrlData(NSCamera camera, int avChannel, int avIOCtrlMsgType,
			final byte[] data) {
		// Every other IOCtrl type reaching this listener is ignored.
		if (avIOCtrlMsgType != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP) {
			return;
		}
		// The result shows toasts, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// 0: the camera took the new password
				if (Packet.byteArrayToInt_Little(data, 0) == 0) {
					AdvancedSettingActivity.this.camera.pwd = newPassword;
					device.View_Password = newPassword;
					// Besides the new view_pwd, this rewrites dev_name and dev_pwd as "", view_acc
					// as "admin", and camera_channel and ask_format_sdcard as 0. The nickname, UID
					// and event setting are kept from the device record.
					new DatabaseManager(AdvancedSettingActivity.this).updateDeviceInfoByDBID(
							device.DBID, device.UID, device.NickName, "", "", "admin",
							newPassword, device.EventNotification, 0, 0);
					showToast(R.string.adv_password_modified);
				} else {
					showToast(R.string.adv_password_modify_failed);
				}
			}
		});
	}

	/**
	 * This and the callbacks below are required by IRegisterIOTCListener and do nothing on this
	 * screen.
	 */
	@Override
	public void receiveSessionInfo(NSCamera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(NSCamera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveFrameData(NSCamera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(NSCamera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void initSendAudio(Camera camera, boolean result) {
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] frameData,
			int frameSize, byte[] frameInfo, int frameInfoSize) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] rgbData, int width, int height) {
	}
}
