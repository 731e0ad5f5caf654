/*
 * Tests the splash screen under Robolectric. Before each test Given.noCameras() runs, and after
 * each one the update offer goes back to version 1.0 with flag "False". The first test saves two
 * device rows, builds the splash and checks the camera lists it loads. It then checks that
 * VideoList starts after 3.6 s of looper time. The second test calls cheakNewVersion on splashes
 * that are only created, against three update offers, and polls with Given.until for the result.
 */
package com.mellalor.P2PHD;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tutk.IOTC.NSCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static {
		// Touching Given.SERVER here initializes the Given class once, before any test builds an
		// activity.
		Given.SERVER.url();
	}

	@Before
	public void clear() {
		Given.noCameras();
	}

	@After
	public void restore() {
		// Restores the offer that splashVersionCheck changes, so later tests see the same version
		// as the app.
		Given.SERVER.setUpdate("1.0", "False", "", "stand-in app file".getBytes());
	}

	/** Version label, logo animation, saved cameras loaded, then VideoList. */
	@Test
	public void splashLoadsCamerasAndOpensGrid() {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.addDevice("Door", "P2PCAMAAAAAAAAAAAA01", "", "", "admin", "abc123", 3, 0, "0", "", "", 0);
		// Yard differs from Door in its last argument, 1 instead of 0. The checks below expect
		// Door to be H264 and Yard not to be.
		db.addDevice("Yard", "P2PCAMAAAAAAAAAAAA02", "", "", "admin", "admin", 3, 0, "0", "", "", 1);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		assertEquals("V1.0", ((TextView) splash.findViewById(R.id.versionTextView)).getText().toString());
		assertEquals(1, shadowOf(splash.findViewById(R.id.imageView1)).getAnimations().size());
		assertEquals(2, VideoList.myCameraList.size());
		NSCamera door = VideoList.myCameraList.get(0);
		assertEquals("Door P2PCAMAAAAAAAAAAAA01 abc123", door.name + " " + door.uid + " " + door.pwd);
		assertEquals(NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264, door.cameraModel);
		assertNotEquals(NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264, VideoList.myCameraList.get(1).cameraModel);
		DeviceInfo yard = VideoList.DeviceList.get(1);
		assertEquals("Yard P2PCAMAAAAAAAAAAAA02 admin", yard.NickName + " " + yard.UID + " " + yard.View_Password);

		// The splash moves on only after its delayed task runs, and that task falls within these
		// 3.6 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertEquals(VideoList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// A second splash loads the same two rows again; DeviceList must still hold 2, not 4.
		Robolectric.buildActivity(SplashScreenActivity.class).setup(); // shown again: the lists hold each camera once
		assertEquals(2, VideoList.DeviceList.size());
	}

	/** The splash's update check: the same version goes on to VideoList, flag "False" asks, any other flag downloads at once. */
	@Test
	public void splashVersionCheck() throws Exception {
		// Version 1.0 matches the "V1.0" label, so no dialog is expected, only the start of
		// VideoList.
		Given.SERVER.setUpdate("1.0", "False", "", new byte[10]);
		SplashScreenActivity same = check();
		assertTrue(Given.until(() -> shadowOf(same).peekNextStartedActivity() != null));
		assertEquals(VideoList.class.getName(), shadowOf(same).getNextStartedActivity().getComponent().getClassName());

		Given.SERVER.setUpdate("2.0", "False", "", new byte[10]);
		check();
		assertTrue(Given.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("App update", shadowOf(ask).getTitle().toString());

		// With a flag other than "False", no question is asked. The 5000-byte file must be offered
		// to the installer by its APK MIME type while a ProgressDialog shows.
		Given.SERVER.setUpdate("2.0", "True", "", new byte[5000]);
		SplashScreenActivity forced = check();
		assertTrue(Given.until(() -> {
			Intent started = shadowOf(forced).getNextStartedActivity();
			return started != null && "application/vnd.android.package-archive".equals(started.getType());
		}));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** Created only: no logo frames move the clock, so the splash timer stays out of the way (until a dialog draws). */
	private static SplashScreenActivity check() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
		splash.cheakNewVersion();
		return splash;
	}
}
