/*
 * Shows the live frames of the camera named by the dev_uid extra, found case-insensitively in
 * VideoList.cameraList. onResume registers the activity as listener, then starts video at once if
 * the camera is connected, or starts the connection otherwise. receiveSessionInfo starts video
 * when the session reports connected, and receiveFrameData puts each bitmap on the image view.
 * onPause removes the listener but does not stop the camera.
 */
package com.mellalor.P2PHD;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.NSCamera;

/**
 * Shows the frames of one camera of VideoList.cameraList (extra dev_uid) while in front.
 */
public class LiveViewActivity extends Activity implements IRegisterIOTCListener {
	/**
	 * The first camera in VideoList.cameraList whose uid matches dev_uid, ignoring case.
	 */
	private NSCamera camera;
	private ImageView videoImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_view_activity);

		Bundle bundle = getIntent().getExtras();
		String uid = bundle.getString("dev_uid");
		for (NSCamera c : VideoList.cameraList) {
			if (uid.equalsIgnoreCase(c.uid)) {
				camera = c;
				break;
			}
		}
		((TextView) findViewById(R.id.liveNameTextView)).setText(bundle.getString("dev_nickname"));
		videoImageView = (ImageView) findViewById(R.id.liveImageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before start() so that the connected report, which triggers startVideo,
		// reaches this activity.
		camera.registerIOTCListener(this);
		// 2: connected; otherwise video starts when the session reports connected
		if (camera.connect_state == 2) {
			camera.startVideo();
		} else {
			// Once the session reports 2, receiveSessionInfo calls startVideo.
			camera.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frames are no longer delivered here, but video and the connection are left running.
		camera.unregisterIOTCListener(this);
	}

	@Override
	public void receiveSessionInfo(NSCamera camera, int resultCode) {
		// Uses the same connected value that onResume checks.
		if (resultCode == 2) {
			camera.startVideo();
		}
	}

	@Override
	public void receiveFrameData(NSCamera camera, int avChannel, final Bitmap bmp) {
		// The ImageView may only be touched on the UI thread; each frame replaces the one before
		// it.
		runOnUiThread(new Runnable() {
			public void run() {
				videoImageView.setImageBitmap(bmp);
			}
		});
	}

	@Override
	public void receiveChannelInfo(NSCamera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveFrameInfo(NSCamera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveIOCtrlData(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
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
