package com.mellalor.P2PHD;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellalor.stub.VendorServer;

import java.util.concurrent.Callable;

/** What every run shares: the stand-in server, the settings that point the app at it, and waiting. */
public final class Given {
	public static final VendorServer SERVER = VendorServer.start();

	static {
		System.setProperty("p2phd.account.url", SERVER.url());
		System.setProperty("p2phd.update.host", SERVER.url());
		System.setProperty("p2phd.cameras", "stubs/cameras.properties");
		System.setProperty("p2phd.users", "stubs/users.properties");
	}

	/** No cameras in the app's lists, the grid on its first page (the lists are static, tests share them). */
	public static void noCameras() {
		VideoList.cameraList.clear();
		VideoList.myCameraList.clear();
		VideoList.publicCameraList.clear();
		VideoList.DeviceList.clear();
		VideoList.currentPage = 0;
	}

	/** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
	public static boolean until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
