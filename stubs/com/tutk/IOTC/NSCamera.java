// Stand-in for the camera vendor's P2P SDK: one camera. start() connects against the stand-in devices of
// Camera.devices() on another thread, startVideo() sends generated frames every 100 ms, a set-password
// IOCtrl changes the device password, deviceSendIOCtrl lets the device push a message (e.g. an event report).
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSCamera extends Camera {
	public enum CAMERA_MODEL {
		CAMERA_MODEL_H264, CAMERA_MODEL_MJPEG
	}

	public String uid, name, user, pwd, ddns, shareFrom, databaseId, camera_own_status, pushNotificationStatus;
	public CAMERA_MODEL cameraModel = CAMERA_MODEL.CAMERA_MODEL_MJPEG;
	/** 0 not connected, 2 connected, 4 unknown device, 5 wrong password. */
	public volatile int connect_state;
	private final CopyOnWriteArrayList<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private volatile Thread video;

	public NSCamera(String name, String uid, String user, String pwd) {
		this.name = name;
		this.uid = uid;
		this.user = user;
		this.pwd = pwd;
	}

	public void registerIOTCListener(IRegisterIOTCListener l) {
		listeners.addIfAbsent(l);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener l) {
		listeners.remove(l);
	}

	public void start() {
		final String p = pwd;
		daemon(new Runnable() {
			public void run() {
				pause(200); // a P2P session takes a moment to set up
				Map<String, String> d = devices();
				String devPwd;
				synchronized (d) {
					devPwd = d.get(uid);
				}
				int code = devPwd == null ? 4 : devPwd.equals(p) ? 2 : 5;
				connect_state = code;
				for (IRegisterIOTCListener l : listeners)
					l.receiveSessionInfo(NSCamera.this, code);
			}
		}).start();
	}

	public void stop() {
		stopVideo();
		connect_state = 0;
	}

	public synchronized void startVideo() {
		if (connect_state != 2 || video != null)
			return;
		video = daemon(new Runnable() {
			public void run() {
				int color = 0xFF000000 | uid.hashCode();
				int[] band = new int[160 * 10];
				Arrays.fill(band, ~color | 0xFF000000);
				for (int n = 0; video == Thread.currentThread(); n++) {
					Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
					bmp.eraseColor(color);
					bmp.setPixels(band, 0, 160, 0, n % 12 * 10, 160, 10);
					for (IRegisterIOTCListener l : listeners)
						l.receiveFrameData(NSCamera.this, 0, bmp);
					pause(100);
				}
			}
		});
		video.start();
	}

	public synchronized void stopVideo() {
		video = null;
	}

	/** App -> camera request; only IOTYPE_USER_IPCAM_SETPASSWORD_REQ is answered. */
	public void sendIOCtrl(final int avChannel, int type, byte[] data) {
		if (type != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ)
			return;
		final String oldPwd = cString(data, 0), newPwd = cString(data, 32);
		daemon(new Runnable() {
			public void run() {
				int result = -1;
				Map<String, String> d = devices();
				synchronized (d) {
					if (connect_state == 2 && oldPwd.equals(d.get(uid))) {
						d.put(uid, newPwd);
						result = 0;
					}
				}
				byte[] resp = { (byte) result, (byte) (result >> 8), (byte) (result >> 16), (byte) (result >> 24) };
				for (IRegisterIOTCListener l : listeners)
					l.receiveIOCtrlData(NSCamera.this, avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP, resp);
			}
		}).start();
	}

	/** The stand-in device sends an IOCtrl message; delivered on the calling thread. */
	public void deviceSendIOCtrl(int type, byte[] data) {
		for (IRegisterIOTCListener l : listeners)
			l.receiveIOCtrlData(this, 0, type, data);
	}

	private static String cString(byte[] b, int off) {
		int end = off;
		while (end < off + 32 && b[end] != 0)
			end++;
		return new String(b, off, end - off);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A daemon thread, not yet started. */
	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	}
}
