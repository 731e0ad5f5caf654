/*
 * Drives the add-camera flow through real activities under Robolectric: the grid's Add cell leads
 * to the search, a tapped result leads to AddDeviceActivity, and a successful Save returns to the
 * grid with the camera stored. Each screen is reached by reading the Intent its predecessor
 * started and building the next activity from it with next(), which also checks that the
 * predecessor finished. Input goes in through type() and click(). Outcomes are read back as the
 * latest alert message, the started Intent, the device table and VideoList's static lists.
 * Connection results arrive from other threads and are awaited with Given.until().
 */
package com.mellalor.P2PHD;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.NSCamera;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * Both UIDs are exactly 20 characters, the length that save() demands.
	 */
	static final String UID1 = "P2PCAMAAAAAAAAAAAA01", UID2 = "P2PCAMAAAAAAAAAAAA02";

	static {
		// Reading the field runs Given's static initializer, which starts the server and sets the
		// system properties before any activity in this class is built.
		Given.SERVER.url();
	}

	@Before
	public void clear() {
		Given.noCameras();
	}

	/** Add cell, LAN search, tap, nickname and password, Save, connected: saved and the grid opens. */
	@Test
	public void addCameraFromSearch() throws Exception {
		VideoList grid = Robolectric.buildActivity(VideoList.class).setup().get();
		// Drops whatever the grid started during setup, so that next() sees the Intent from the
		// Add click.
		shadowOf(grid).clearNextStartedActivities();
		click(grid, "Add");
		SearchCameraActivity search = next(grid, SearchCameraActivity.class);
		ListView found = search.findViewById(R.id.searchListView);
		assertEquals(2, found.getAdapter().getCount());
		assertEquals(UID1, found.getAdapter().getItem(0));
		// Position 1 holds UID2, which the add screen then shows prefilled.
		shadowOf(found).performItemClick(1);
		AddDeviceActivity add = next(search, AddDeviceActivity.class);
		assertEquals(UID2, text(add, R.id.edtUID));

		type(add, "Yard", UID2, "admin");
		click(add, "Save");
		// The connection answers on another thread, and until() keeps idling the main looper so
		// that its posted result can start the grid.
		assertTrue(Given.until(() -> shadowOf(add).peekNextStartedActivity() != null));
		Intent opened = shadowOf(add).getNextStartedActivity();
		assertEquals(VideoList.class.getName(), opened.getComponent().getClassName());
		assertEquals(UID2, opened.getStringExtra("dev_uid"));
		assertTrue(opened.getBooleanExtra("isUseDefaultPassword", false));
		try (Cursor c = new DatabaseManager(add).getReadableDatabase().query("device",
				new String[] { "dev_nickname", "view_pwd" }, "dev_uid=?", new String[] { UID2 }, null, null, null)) {
			assertTrue(c.moveToFirst());
			// Joining both columns checks the nickname and the password in one assertion.
			assertEquals("Yard admin", c.getString(0) + " " + c.getString(1));
		}
		assertEquals(UID2, VideoList.myCameraList.get(0).uid);
		assertEquals("Yard", VideoList.DeviceList.get(0).NickName);
	}

	/** save(): empty name, empty UID, UID not 20 chars, empty password, duplicate UID (any case), in that order. */
	@Test
	public void saveChecks() {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		assertEquals("Please enter the camera name", save(add, "", "", ""));
		// Whitespace alone counts as empty, so the UID is judged after trimming.
		assertEquals("Please enter the UID", save(add, "Yard", "   ", ""));
		assertEquals("The UID must be 20 characters", save(add, "Yard", "P2PCAM", ""));
		// The padded UID1 gets past the 20-character check, so trimming comes before the length
		// test and only the empty password fails.
		assertEquals("Please enter the password", save(add, "Yard", " " + UID1 + " ", ""));
		VideoList.cameraList.add(new MyCamera("Door", UID1, "admin", "abc123"));
		// The lowercase copy of UID1 is still refused, so the duplicate check ignores case.
		assertEquals("This camera is already in the list", save(add, "Yard", UID1.toLowerCase(), "abc123"));
		// No rejected Save got as far as creating a camera object.
		assertNull(ReflectionHelpers.getField(add, "camera"));
	}

	/** Session codes: wrong password (5) and unknown UID (4) alert and save nothing; nor does a screen closed while connecting. */
	@Test
	public void connectFailures() throws Exception {
		ActivityController<AddDeviceActivity> ctl = Robolectric.buildActivity(AddDeviceActivity.class).setup();
		AddDeviceActivity add = ctl.get();
		type(add, "Door", UID1, "wrong");
		click(add, "Save");
		assertTrue(Given.until(() -> "Wrong password, please enter it again".equals(alert())));
		// A well-formed UID that the server does not know gives the unknown-device alert instead.
		type(add, "Door", "P2PCAMZZZZZZZZZZZZ99", "abc123");
		click(add, "Save");
		assertTrue(Given.until(() -> "Unknown device".equals(alert())));
		type(add, "Door", UID1, "abc123");
		click(add, "Save");
		// Destroys the screen while this third, valid connection is still pending.
		ctl.pause().stop().destroy();
		// Gives the background connection time to answer; until() then idles the looper once,
		// since its condition holds at once, so any posted result runs before the checks.
		Thread.sleep(500);
		Given.until(() -> true);
		assertTrue(VideoList.myCameraList.isEmpty());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	/** No session answer within 30 s: the timeout alert, the camera stopped. (The stand-in waits on its device map's lock.) */
	@Test
	public void connectTimeout() throws Exception {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		type(add, "Door", UID1, "abc123");
		NSCamera camera;
		// Holding the lock of the map returned by Camera.devices() keeps the connection from
		// getting an answer while Save runs.
		synchronized (ReflectionHelpers.callStaticMethod(Camera.class, "devices")) {
			click(add, "Save");
			camera = ReflectionHelpers.getField(add, "camera");
			// With the activity unregistered as a listener, no session callback reaches it, so the
			// alert can come only from its own 30 s limit.
			camera.unregisterIOTCListener(add);
		}
		Thread.sleep(30500);
		assertTrue(Given.until(() -> "Connection failed. Make sure the camera is on line.".equals(alert())));
		// A connect_state of 0 shows that the camera was stopped after the timeout.
		assertEquals(0, camera.connect_state);
		assertTrue(VideoList.myCameraList.isEmpty());
	}

	/** Default-password box, Back to the search, the search's Back to the grid and its manual add. */
	@Test
	public void defaultPasswordAndBack() {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		CheckBox box = add.findViewById(R.id.defaultPasswordCheckBox);
		// Ticking fills the password with admin, and unticking clears it again.
		box.performClick();
		assertEquals("admin", text(add, R.id.edtSecurityCode));
		box.performClick();
		assertEquals("", text(add, R.id.edtSecurityCode));

		// Back on the add screen returns to the search, not to the grid.
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		SearchCameraActivity search = next(add, SearchCameraActivity.class);
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(VideoList.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertTrue(search.isFinishing());
		click(search, "Add a camera by UID");
		assertEquals("", text(next(search, AddDeviceActivity.class), R.id.edtUID));
	}

	/** Scan opens CaptureActivity, its SCAN_RESULT fills the UID; longer than 20 keeps only A-Z0-9. */
	@Test
	public void scanUid() {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btnScan).performClick();
		// The same Intent is reused below to deliver CaptureActivity's result back to the add
		// screen.
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The content view's first child holds, as its own first child, the field where a code can
		// be typed.
		ViewGroup screen = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) screen.getChildAt(0)).setText("ABCD-EFGH-IJKL-MNOP-QRST");
		// The typed code has 24 characters with hyphens; being longer than 20, it is cut to its
		// A-Z0-9 characters, which leaves the 20 of ABCDEFGHIJKLMNOPQRST.
		click(capture, "OK");
		ShadowActivity shadow = shadowOf(capture);
		shadowOf(add).receiveResult(scan, shadow.getResultCode(), shadow.getResultIntent());
		assertEquals("ABCDEFGHIJKLMNOPQRST", text(add, R.id.edtUID));
		// This result is exactly 20 characters, so it is kept as given, lowercase letters and
		// hyphens included.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "p2pcam-aaaaaaaaaa-01"));
		assertEquals("p2pcam-aaaaaaaaaa-01", text(add, R.id.edtUID));
	}

	/**
	 * Returns the message of the alert that Save leaves showing, or null if none is showing.
	 */
	static String save(AddDeviceActivity add, String name, String uid, String pwd) {
		type(add, name, uid, pwd);
		click(add, "Save");
		return alert();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert was built or the latest one is no longer showing.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void type(Activity a, String name, String uid, String pwd) {
		((EditText) a.findViewById(R.id.edtNickName)).setText(name);
		((EditText) a.findViewById(R.id.edtUID)).setText(uid);
		((EditText) a.findViewById(R.id.edtSecurityCode)).setText(pwd);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Clicks the visible view showing this text or content description. */
	static void click(Activity a, String label) {
		ArrayList<View> views = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(views, label,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// performClick returns false when no listener ran, so the loop then tries the next shown
		// match.
		for (View v : views)
			if (v.isShown() && v.performClick())
				return;
		fail("no " + label);
	}

	/** The activity a started, built from its Intent. */
	static <T extends Activity> T next(Activity a, Class<T> type) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Checks the class of the started screen and that a finished itself, then builds the next
		// screen from the same Intent so that its extras reach it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertTrue(a.isFinishing());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
