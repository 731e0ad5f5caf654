package com.mellalor.P2PHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.NSCamera;

/**
 * Settings of an MJPEG camera, known by its ddns (extra dev_uid): shows it and opens the share
 * screen with the same extras.
 */
public class AdvancedSettingActivityMj extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_setting_activity_mj);

		String ddns = getIntent().getExtras().getString("dev_uid");
		for (NSCamera camera : VideoList.cameraList) {
			if (ddns.equalsIgnoreCase(camera.ddns)) {
				((TextView) findViewById(R.id.advNameTextView)).setText(camera.name);
				break;
			}
		}
		((TextView) findViewById(R.id.advUidTextView)).setText(ddns);
	}

	/** Opens ShareCameraActivity with camera_model and dev_uid as received. */
	public void share(View v) {
		Intent intent = new Intent(this, ShareCameraActivity.class);
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
	}
}
