/*
 * Exercises the camera grid against cameras stored in the app's database, entering it the way the
 * app does. grid() writes the device rows, runs SplashScreenActivity until it starts the grid, and
 * builds VideoList from that Intent, keeping the controller in ctl for later lifecycle steps.
 * Connections run on other threads, so tests wait with Given.until() or idle() and judge progress
 * by connect_state and by frame(), which looks for a camera's colour in its cell's picture.
 * Follow-on screens are read as started Intents through next() and then built from them. clear()
 * empties the static camera lists before each test.
 */
package com.mellalor.P2PHD;

import static com.mellalor.P2PHD.VideoList.cameraList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.NSCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Map;

/** The camera grid (VideoList) as the splash opens it, with the stand-in cameras of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
	/**
	 * A is stored with model 0 and B with model 1 in most tests, which settings() shows leading to
	 * the H264 and MJPEG screens.
	 */
	static final String A = "P2PCAMAAAAAAAAAAAA01", B = "P2PCAMAAAAAAAAAAAA02";
	static {
		// Touching Given runs its static initializer, so the server and the system properties
		// exist before any activity starts.
		Given.SERVER.url();
	}
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by grid(); tests use it to pause, resume or destroy the grid.
	 */
	ActivityController<VideoList> ctl;

	@Before
	public void clear() {
		Given.noCameras();
	}

	/** Stores cameras (uid, password, model)... and copies of the first; the splash loads them, opens the grid. */
	VideoList grid(int copies, Object... c) {
		DatabaseManager db = new DatabaseManager(app);
		// c holds triples of uid, password and model, and extra rows copy the first triple. With
		// copies 5 and two triples, c.length is 6 and i runs 0, 3, … 18, giving seven rows: Cam0
		// with A, Cam1 with B, and Cam2 to Cam6 with A again.
		for (int i = 0; i < c.length + 3 * copies; i += 3) {
			int k = i < c.length ? i : 0;
			db.addDevice("Cam" + i / 3, (String) c[k], "", "", "admin", (String) c[k + 1], 3, 0, "0", "", "", (Integer) c[k + 2]);
		}
		Activity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Advances the main looper's clock by 4 s so that the splash's delayed step starts the
		// grid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Builds the grid from the splash's own Intent so that it gets whatever extras the splash
		// set.
		ctl = Robolectric.buildActivity(VideoList.class, shadowOf(s).getNextStartedActivity()).setup();
		return ctl.get();
	}

	static ViewGroup cell(VideoList v, int i) {
		return (ViewGroup) v.getCameraView(cameraList.get(i));
	}

	/** Whether the image shows a frame of camera i (the stand-in paints each UID in its own colour). */
	static boolean shows(View img, int i) {
		if (img == null || !(((ImageView) img).getDrawable() instanceof BitmapDrawable))
			return false;
		// Reads the top-left pixel of the bitmap being shown.
		int p = ((BitmapDrawable) ((ImageView) img).getDrawable()).getBitmap().getPixel(0, 0);
		// The expected colour is the UID's hashCode with full alpha; its bitwise inverse, with
		// alpha again forced to 0xFF, is also accepted.
		int k = 0xFF000000 | cameraList.get(i).uid.hashCode();
		return p == k || p == (~k | 0xFF000000);
	}

	static boolean frame(VideoList v, int i) {
		// False when the camera has no cell, as well as when its picture lacks that camera's
		// colour.
		return cell(v, i) != null && shows(cell(v, i).findViewById(R.id.monitor), i);
	}

	static void idle() {
		// Runs what is queued on the main looper now, without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String stored(String uid) {
		try (Cursor c = new DatabaseManager(app).getReadableDatabase().query("device", new String[] { "view_pwd" },
				"dev_uid=?", new String[] { uid }, null, null, null)) {
			// Null once the camera's row is gone.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The next screen a started, past VideoList's permission request. */
	static Intent next(Activity a, Class<?> expected) {
		Intent i;
		// Skips Intents that name no component; the first one that does must be for the expected
		// class.
		do
			i = shadowOf(a).getNextStartedActivity();
		while (i.getComponent() == null);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Cells, frames in each camera's cell, page dots; swipe and fling start that page's cameras. */
	@Test
	public void gridPages() throws Exception {
		VideoList v = grid(5, A, "abc123", 0, B, "admin", 1);
		// Camera 6 reaching state 2 shows that every camera connects, not only those on the page
		// being shown.
		assertTrue(Given.until(() -> frame(v, 0) && frame(v, 1) && cameraList.get(6).connect_state == 2));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notification 0 counts all seven cameras.
		assertEquals("7 cameras are running", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		int[] xy = new int[2];
		cell(v, 0).findViewById(R.id.monitor).getLocationInWindow(xy);
		// The action is 0 (down) on the first step, 1 (up) on the last and 2 (move) in between,
		// each step 60 px lower at the same x.
		for (int k = 0; k < 5; k++) // a vertical drag from a picture, which the grid takes over
			v.dispatchTouchEvent(MotionEvent.obtain(0, k * 10, k == 0 ? 0 : k == 4 ? 1 : 2, xy[0] + 9, xy[1] + 9 + k * 60, 0));
		assertEquals("Cam1", ((TextView) cell(v, 1).findViewById(R.id.cameraNameTextView)).getText().toString());
		// Page 0 holds six cells, so the seventh camera goes to page 1.
		assertEquals(6, ((GridView) cell(v, 0).getParent()).getCount());
		LinearLayout dots = v.findViewById(R.id.layout_scr_bottom);
		// There is one dot per page, and the online drawable marks the current page.
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.online, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// After this wait, camera 6, on the page not shown, still has no frame in its cell.
		Thread.sleep(300);
		idle();
		assertFalse(frame(v, 6));

		// A leftward fling from x 300 to 100 with velocity -1000 moves to the next page.
		v.onFling(MotionEvent.obtain(0, 0, 0, 300, 100, 0), MotionEvent.obtain(0, 0, 1, 100, 100, 0), -1000, 0);
		assertTrue(Given.until(() -> frame(v, 6)));
		GridView page1 = (GridView) cell(v, 6).getParent();
		// Page 1 holds camera 6 and, at position 1, the add cell with its add image visible.
		assertEquals(2, page1.getCount());
		assertEquals(View.VISIBLE, ((ViewGroup) page1.getChildAt(1)).getChildAt(VideoList.ADD_IMAGEVIEW_INDEX).getVisibility());
		assertEquals(R.drawable.online, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		((ViewPager) v.findViewById(R.id.gridViewPager)).setCurrentItem(0, false);
		// Setting the pager back to 0 updates currentPage, and page 0's cameras show frames again.
		assertEquals(0, VideoList.currentPage);
		assertTrue(Given.until(() -> frame(v, 0)));
		GridView page0 = (GridView) cell(v, 0).getParent();
		page0.scrollListBy(200);
		idle();
		assertTrue(page0.getFirstVisiblePosition() > 0);
		for (int k = 0; k < page0.getChildCount(); k++) { // the cell at each position is its camera's, with its name
			// Each visible cell's monitor tag holds its camera's index in cameraList, and that
			// cell must be the very view getCameraView gives for that camera.
			int t = Integer.parseInt(page0.getChildAt(k).findViewById(R.id.monitor).getTag().toString());
			assertSame(page0.getChildAt(k), cell(v, t));
			assertEquals("Cam" + t, ((TextView) cell(v, t).findViewById(R.id.cameraNameTextView)).getText().toString());
		}
	}

	/** Edit shows delete buttons; delete asks, OK removes the camera; 6 cameras take 2 pages, 5 one. */
	@Test
	public void editAndDelete() throws Exception {
		// Six cameras fill page 0, so the add cell needs page 1 and two dots show.
		VideoList v = grid(4, A, "abc123", 0, B, "admin", 1);
		LinearLayout dots = v.findViewById(R.id.layout_scr_bottom);
		assertEquals(2, dots.getChildCount());
		TextView edit = v.findViewById(R.id.btnEdit);
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		// Cell 1 is camera B, whose delete button shows in edit mode.
		View delete = cell(v, 1).getChildAt(VideoList.DELETE_BUTTON_INDEX);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains(B));
		// OK removes B from the device table and from both lists, keeping the rest in order.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(stored(B));
		assertEquals(5, VideoList.myCameraList.size());
		assertEquals(5, VideoList.DeviceList.size());
		for (int i = 0; i < 5; i++)
			assertEquals(cameraList.get(i).name, VideoList.DeviceList.get(i).NickName);
		// Five cameras plus the add cell now fit on one page, so one dot remains.
		assertEquals(1, dots.getChildCount());
	}

	/** A wrong password brings the password dialog; OK stores the typed one and reconnects. */
	@Test
	public void wrongPassword() throws Exception {
		VideoList v = grid(0, A, "wrong1", 0);
		assertTrue(Given.until(() -> ShadowDialog.getLatestDialog() != null));
		Dialog d = ShadowDialog.getLatestDialog();
		// State 5 is the wrong-password state that the dialog answers.
		assertEquals(5, cameraList.get(0).connect_state);
		assertTrue(shadowOf(d).getTitle().toString().contains(v.getText(R.string.camera_password_wrong)));
		((EditText) d.findViewById(R.id.cameraPasswordEditText)).setText("abc123");
		d.findViewById(R.id.btnOK).performClick();
		// OK writes the typed password to the table at once; the reconnect must then reach state 2
		// and show frames.
		assertEquals("abc123", stored(A));
		assertTrue(Given.until(() -> cameraList.get(0).connect_state == 2 && frame(v, 0)));
	}

	/** A password failing CheckPwdFormat brings the prompt; the settings screen changes it on the camera. */
	@Test
	public void defaultPassword() throws Exception {
		VideoList v = grid(0, B, "admin", 0);
		assertTrue(Given.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains(B));
		// Accepting opens AdvancedSettingActivity for B, flagged as using the default password.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent i = next(v, AdvancedSettingActivity.class);
		assertEquals(B, i.getStringExtra("dev_uid"));
		assertTrue(i.getBooleanExtra("isUseDefaultPassword", false));
		// Building the settings screen shows the change-password dialog with the old password
		// filled in.
		Robolectric.buildActivity(AdvancedSettingActivity.class, i).setup();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("admin", ((EditText) dlg.findViewById(R.id.edtOldPassword)).getText().toString());
		((EditText) dlg.findViewById(R.id.edtNewPassword)).setText("Gate2024");
		((EditText) dlg.findViewById(R.id.edtConfirmPassword)).setText("Gate2024");
		dlg.findViewById(R.id.btnOK).performClick();
		NSCamera c = cameraList.get(0);
		try {
			// The new password must reach the camera object, the table and DeviceList.
			assertTrue(Given.until(() -> "Gate2024".equals(c.pwd)));
			assertEquals("Gate2024", stored(B));
			assertEquals("Gate2024", VideoList.DeviceList.get(0).View_Password);
			// Restarting the camera and reaching state 2 shows that it now connects with the new
			// password.
			c.stop();
			c.start();
			assertTrue(Given.until(() -> c.connect_state == 2));
		} finally {
			// Restores admin as B's password in the static Camera.devices() map, so later tests
			// see B as before.
			ReflectionHelpers.<Map<String, String>>callStaticMethod(Camera.class, "devices").put(B, "admin");
		}
	}

	/** Settings of a connected H264 / MJPEG camera, and the share screen from each. */
	@Test
	public void settings() throws Exception {
		VideoList v = grid(0, A, "abc123", 0, B, "admin", 1);
		// With a ddns value set, B's settings and share Intents carry it as dev_uid instead of the
		// UID.
		cameraList.get(1).ddns = "cam.ddns.example";
		assertTrue(Given.until(() -> cameraList.get(0).connect_state == 2 && cameraList.get(1).connect_state == 2));
		cell(v, 0).getChildAt(VideoList.SET_BUTTON_INDEX).performClick();
		Intent i = next(v, AdvancedSettingActivity.class);
		assertEquals(A, i.getStringExtra("dev_uid"));
		// The default of true makes the assertion fail if the extra is missing.
		assertFalse(i.getBooleanExtra("isUseDefaultPassword", true));
		Activity s = Robolectric.buildActivity(AdvancedSettingActivity.class, i).setup().get();
		s.findViewById(R.id.btnShare).performClick();
		i = next(s, ShareCameraActivity.class);
		assertEquals(A, i.getStringExtra("dev_uid"));
		assertEquals("CAMERA_MODEL_H264", i.getStringExtra("camera_model"));
		Robolectric.buildActivity(ShareCameraActivity.class, i).setup();

		cell(v, 1).getChildAt(VideoList.SET_BUTTON_INDEX).performClick();
		i = next(v, AdvancedSettingActivityMj.class);
		assertEquals("cam.ddns.example", i.getStringExtra("dev_uid"));
		assertEquals("CAMERA_MODEL_MJPEG", i.getStringExtra("camera_model"));
		s = Robolectric.buildActivity(AdvancedSettingActivityMj.class, i).setup().get();
		s.findViewById(R.id.btnShare).performClick();
		i = next(s, ShareCameraActivity.class);
		assertEquals("cam.ddns.example", i.getStringExtra("dev_uid"));
		assertEquals("CAMERA_MODEL_MJPEG", i.getStringExtra("camera_model"));
		Robolectric.buildActivity(ShareCameraActivity.class, i).setup();
	}

	/** A camera cell opens the live view with its frames; the add cell opens the search. */
	@Test
	public void liveViewAndAdd() throws Exception {
		VideoList v = grid(0, A, "abc123", 0);
		assertTrue(Given.until(() -> frame(v, 0)));
		cell(v, 0).findViewById(R.id.monitor).performClick();
		Intent i = next(v, LiveViewActivity.class);
		// The grid is paused while the live view is in front and resumed after it closes.
		ctl.pause();
		Activity live = Robolectric.buildActivity(LiveViewActivity.class, i).setup().get();
		assertTrue(Given.until(() -> shows(live.findViewById(R.id.liveImageView), 0)));
		live.finish();
		ctl.resume();
		idle();
		((ViewGroup) ((ViewGroup) cell(v, 0).getParent()).getChildAt(1)).getChildAt(VideoList.ADD_IMAGEVIEW_INDEX).performClick();
		// With one camera, position 1 of page 0 is the add cell; its add image opens the search
		// and finishes the grid.
		next(v, SearchCameraActivity.class);
		assertTrue(v.isFinishing());
	}

	/** An event report posts notification 1 naming the type, at the event time; types 4 and 6 post none. */
	@Test
	public void eventNotification() throws Exception {
		grid(0, A, "abc123", 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One payload is sent three times, and only byte 16 changes between sends: 4, then 6, then
		// 1.
		byte[] d = { (byte) 0xE8, 7, 3, 15, 5, 10, 20, 30, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0 };
		cameraList.get(0).deviceSendIOCtrl(8191, d);
		d[16] = 6;
		cameraList.get(0).deviceSendIOCtrl(8191, d);
		// Neither the value 4 nor the value 6 added a notification.
		assertEquals(1, shadowOf(nm).size()); // the ongoing one only
		d[16] = 1;
		cameraList.get(0).deviceSendIOCtrl(8191, d);
		// The value 1 posts notification 1 for Cam0, with its time taken from the payload and an
		// Intent that carries A's UID.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Last event: Motion detection", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Event from Cam0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(new GregorianCalendar(2024, 2, 15, 10, 20, 30).getTimeInMillis(), n.when);
		assertEquals(A, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dev_uid"));
		// Cancelled first, so the null check below passes only if the destroyed grid posts
		// nothing.
		nm.cancel(1); // a destroyed grid posts none
		ctl.pause().stop().destroy();
		cameraList.get(0).deviceSendIOCtrl(8191, d);
		assertNull(shadowOf(nm).getNotification(1));
	}

	/** The menu's login item and Exit; Back once toasts and stays, twice quits. */
	@Test
	public void exit() throws Exception {
		// With no triples, the loop writes no rows and the grid starts empty.
		VideoList v = grid(0);
		MenuBuilder m = new MenuBuilder(v);
		v.onCreateOptionsMenu(m);
		// Item 1 is the login entry.
		m.performIdentifierAction(1, 0);
		next(v, LoginActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only shows the toast; the second finishes the grid and kills the process.
		v.dispatchKeyEvent(back);
		assertEquals(v.getText(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(v.isFinishing());
		v.dispatchKeyEvent(back);
		assertTrue(v.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Clears the kill record so that the check after Exit stands on its own.
		ShadowProcess.clearKilledProcesses();
		// A fresh grid, built without an Intent, to try the Exit item with id 0.
		VideoList w = Robolectric.buildActivity(VideoList.class).setup().get();
		m = new MenuBuilder(w);
		w.onCreateOptionsMenu(m);
		assertEquals("Exit", m.findItem(0).getTitle().toString());
		m.performIdentifierAction(0, 0);
		assertTrue(w.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
