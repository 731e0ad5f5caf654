/*
 * Robolectric tests of the account features: login, the user screen, password change and password
 * rules, logout, feedback and camera sharing. The static block calls Given.SERVER.url() before
 * CLIENT is taken, and each test starts after Given.noCameras(). Answers from CameraClient arrive
 * from background threads through the main looper, so each check polls with Given.until. The
 * helpers at the end drive the screens: type submits the login form, next waits for and pops the
 * next started intent, press clicks a view by its label, fill submits the password dialog and ask
 * waits for one client answer.
 */
package com.mellalor.P2PHD;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.tutk.IOTC.NSCamera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The camera UID shared by the logout and share tests.
	 */
	static final String UID = "P2PCAMAAAAAAAAAAAA01";
	static {
		// Runs once, when the class loads, before CLIENT is initialised.
		Given.SERVER.url();
	}
	static final CameraClient CLIENT = CameraClient.shareCameraClient();

	@Before
	public void clear() {
		Given.noCameras();
	}

	/** VideoList's menu opens LoginActivity; empty, wrong and right logins; the login is kept. */
	@Test
	public void login() throws Exception {
		VideoList grid = Robolectric.buildActivity(VideoList.class).setup().get();
		// Intents started during setup are dropped, so next(grid) returns the one the menu item
		// starts.
		shadowOf(grid).clearNextStartedActivities();
		MenuBuilder m = new MenuBuilder(grid);
		grid.onCreateOptionsMenu(m);
		// Runs the option with id 1, which should start LoginActivity.
		m.performIdentifierAction(1, 0);
		Intent i = next(grid);
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		l.findViewById(R.id.btnLogin).performClick();
		// Empty fields are refused locally with a toast.
		assertTrue(toast(R.string.login_field_empty));
		// A wrong password ("abc124" for alice) must come back as login_failed.
		type(l, "alice", "abc124");
		assertTrue(toast(R.string.login_failed));
		type(l, "alice", "abc123");
		Intent u = next(l);
		assertEquals(SetUserActivity.class.getName(), u.getComponent().getClassName());
		// getBooleanExtra defaults to true here, so a missing extra also fails the check.
		assertFalse(u.getBooleanExtra("mustToModifyPwd", true));
		assertArrayEquals(new String[] { "alice", "abc123" }, new DatabaseManager(l).getUser());
		// A fresh LoginActivity must start with the credentials saved by the successful login.
		l = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		assertEquals("alice/abc123", text(l, R.id.loginUserEditText) + "/" + text(l, R.id.loginPasswordEditText));
	}

	/** User name, version, the sliding menu by its button and Back, its row back to the cameras. */
	@Test
	public void userScreen() throws Exception {
		SetUserActivity u = user("alice", "abc123");
		assertEquals("alice 1.0", text(u, R.id.userNameTextView) + " " + text(u, R.id.appVersionTextView));
		View frame = u.findViewById(R.id.menu_frame), button = u.findViewById(R.id.btnMenu);
		// The menu frame toggles as follows: the button opens it, Back closes it, Back opens it
		// again, the button closes it, Back opens it, and the last Back closes it without
		// finishing the activity.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertFalse(frame.isShown());
		button.performClick();
		assertTrue(frame.isShown());
		u.dispatchKeyEvent(back);
		assertFalse(frame.isShown());
		u.dispatchKeyEvent(back);
		assertTrue(frame.isShown());
		button.performClick();
		assertFalse(frame.isShown());
		u.dispatchKeyEvent(back);
		assertTrue(frame.isShown());
		u.dispatchKeyEvent(back);
		assertFalse(frame.isShown() || u.isFinishing());
		ListView rows = frame.findViewById(android.R.id.list);
		assertEquals(s(R.string.my_camera), rows.getAdapter().getItem(0).toString());
		// A tap on the only row must start SplashScreenActivity and finish the user screen.
		rows.performItemClick(null, 0, 0);
		assertEquals(SplashScreenActivity.class.getName(), next(u).getComponent().getClassName());
		assertTrue(u.isFinishing());
	}

	/** A right change says so and opens LoginActivity; the new password then logs in (and is put back). */
	@Test
	public void changePassword() throws Exception {
		SetUserActivity u = user("carol", "Pass01");
		press(u, R.string.modify_password);
		fill("Pass01", "Pass02", "Pass02");
		assertTrue(toast(R.string.modify_user_password_ok));
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next(u)).setup().get();
		// After the change, the login screen must show the new password, so the stored account was
		// updated.
		assertEquals("carol/Pass02", text(l, R.id.loginUserEditText) + "/" + text(l, R.id.loginPasswordEditText));
		// Logs in with the prefilled Pass02, proving that the server accepted the change.
		l.findViewById(R.id.btnLogin).performClick();
		u = Robolectric.buildActivity(SetUserActivity.class, next(l)).setup().get();
		press(u, R.string.modify_password);
		fill("Pass02", "Pass01", "Pass01");
		// A second successful change also starts LoginActivity, which returns carol to Pass01.
		assertNotNull(next(u));
	}

	/** Forced mode opens the dialog without Cancel; the checks in order; a wrong old password reopens it. */
	@Test
	public void passwordRules() throws Exception {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(l, "alice", "abc123");
		// The forced flag is set by hand because abc123 would not produce it on login.
		SetUserActivity u = Robolectric.buildActivity(SetUserActivity.class, next(l).putExtra("mustToModifyPwd", true))
				.setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && !shadowOf(d).isCancelable());
		assertEquals(View.GONE, d.findViewById(R.id.btnCancel).getVisibility());
		// Each try is old,new,confirm. split with limit -1 keeps trailing empty strings, so
		// "abc123,," yields three fields with the last two empty.
		String[] tries = { "abc123,,", "abc123,abc124,abc125", "abc123,abc123,abc123", "abc123,abcdef,abcdef" };
		int[] tips = { R.string.tips_all_field_can_not_empty, R.string.tips_new_passwords_do_not_match,
				R.string.tips_old_new_password_same, R.string.modify_pwd_pwdstring_format_error };
		// Each try must fail on its own rule, in the dialog's order, and the same dialog must stay
		// open.
		for (int i = 0; i < tips.length; i++) {
			fill(tries[i].split(",", -1));
			assertTrue(toast(tips[i]) && d.isShowing());
		}
		// These pass the local checks, so only the server can reject the wrong old password.
		fill("abc124", "abc125", "abc125");
		assertTrue(toast(R.string.tips_old_password_is_wrong));
		// After the refusal a new password dialog, different from d, must be showing.
		assertTrue(Given.until(() -> {
			Dialog x = ShadowDialog.getLatestDialog();
			return x != d && x.isShowing() && x.findViewById(R.id.btnOK) != null;
		}));
	}

	/** Logout stops and clears the cameras, keeps the name with an empty password, opens LoginActivity. */
	@Test
	public void logout() throws Exception {
		// A saved device row that must come back as "Door" after logging in again.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Door", UID, "", "", "admin", "abc123", 3, 0, "0", "", "", 0);
		SetUserActivity u = user("alice", "abc123");
		NSCamera a = new MyCamera("A", UID, "admin", "abc123"), b = new MyCamera("B", "P2PCAMAAAAAAAAAAAA02", "admin", "admin");
		VideoList.myCameraList.add(a);
		VideoList.publicCameraList.add(b);
		a.start();
		b.start();
		// Waits until the two states sum to 4, as with both cameras in state 2.
		assertTrue(Given.until(() -> a.connect_state + b.connect_state == 4));
		press(u, R.string.logout_button);
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next(u)).setup().get();
		assertTrue(VideoList.myCameraList.isEmpty() && VideoList.publicCameraList.isEmpty());
		assertEquals(0, a.connect_state + b.connect_state);
		// After logout the user name is kept and the password field is empty.
		assertEquals("alice/", text(l, R.id.loginUserEditText) + "/" + text(l, R.id.loginPasswordEditText));
		type(l, "alice", "abc123"); // logged in again, "My cameras" brings back the saved camera
		u = Robolectric.buildActivity(SetUserActivity.class, next(l)).setup().get();
		((ListView) u.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// SplashScreenActivity reloads the saved cameras into myCameraList.
		Robolectric.buildActivity(SplashScreenActivity.class, next(u)).setup();
		assertEquals("Door", VideoList.myCameraList.get(0).name);
	}

	/** FeedbackActivity refuses an empty text and hands a text to the send chooser. */
	@Test
	public void feedback() throws Exception {
		SetUserActivity u = user("alice", "abc123");
		press(u, R.string.feedback);
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, next(u)).setup().get();
		f.findViewById(R.id.btnSend).performClick();
		assertTrue(toast(R.string.feedback_empty));
		((EditText) f.findViewById(R.id.feedbackEditText)).setText("Nice app");
		f.findViewById(R.id.btnSend).performClick();
		// The chooser carries the send intent in EXTRA_INTENT.
		Intent chooser = next(f), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND + " text/plain Nice app",
				send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Lists the shares, shares with bob, each refusal's alert, a tap revokes on the server. */
	@Test
	public void shareCamera() throws Exception {
		// Sets up server state through the client: bob logs in and shares UID with carol, then
		// alice logs in, so later requests carry user alice.
		ask(() -> CLIENT.login(RuntimeEnvironment.getApplication(), "bob", "xyz789"));
		ask(() -> CLIENT.shareCamera(null, "carol", "1", UID));
		ask(() -> CLIENT.login(RuntimeEnvironment.getApplication(), "alice", "abc123"));
		VideoList.cameraList.add(new MyCamera("A", UID, "admin", "abc123"));
		ActivityController<ShareCameraActivity> ctl = Robolectric.buildActivity(ShareCameraActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ShareCameraActivity.class).putExtra("dev_uid", UID)
				.putExtra("camera_model", "CAMERA_MODEL_H264")).setup();
		ShareCameraActivity s = ctl.get();
		ListView lv = (ListView) s.findViewById(R.id.shareListView);
		// The share list loads asynchronously and must list carol.
		assertTrue(Given.until(() -> rows(lv).equals("[carol]")));
		MenuBuilder m = new MenuBuilder(s);
		s.onCreateOptionsMenu(m);
		// bob is accepted; nobody, alice herself and the already listed carol each get their own
		// refusal alert. The list stays [carol, bob] after every try.
		String[] who = { "bob", "nobody", "alice", "carol" };
		int[] alerts = { R.string.share_success, R.string.share_fail_user_not_exist, R.string.share_fail_share_yourself,
				R.string.share_fail_camera_exist };
		for (int i = 0; i < who.length; i++) {
			((EditText) s.findViewById(R.id.shareUserEditText)).setText(who[i]);
			s.onOptionsItemSelected(m.getItem(0));
			int alert = alerts[i];
			assertTrue(who[i], Given.until(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && s(alert).equals(String.valueOf(shadowOf(d).getMessage()));
			}));
			assertEquals("[carol, bob]", rows(lv));
		}
		// A tap on bob's row revokes his share; ask waits for the server's answer.
		ask(() -> lv.performItemClick(null, 1, 1));
		assertEquals("[carol]", rows(lv));
		// A fresh query confirms that the server no longer lists bob.
		assertFalse(ask(() -> CLIENT.getShareCamera(UID)).contains("bob"));
		ask(() -> lv.performItemClick(null, 0, 0));
		// Destroying the screen must clear the client's listener.
		ctl.destroy(); // the client holds no listener of a closed share screen
		assertNull(ReflectionHelpers.getField(CLIENT, "listener"));
	}

	/** Logs in through LoginActivity and opens the SetUserActivity it starts. */
	static SetUserActivity user(String name, String pwd) throws Exception {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(l, name, pwd);
		return Robolectric.buildActivity(SetUserActivity.class, next(l)).setup().get();
	}

	static void type(LoginActivity l, String name, String pwd) {
		((EditText) l.findViewById(R.id.loginUserEditText)).setText(name);
		((EditText) l.findViewById(R.id.loginPasswordEditText)).setText(pwd);
		l.findViewById(R.id.btnLogin).performClick();
	}

	static Intent next(Activity a) throws Exception {
		// The result of until is ignored, so getNextStartedActivity returns null if nothing was
		// started in time.
		Given.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static void press(Activity a, int label) {
		ArrayList<View> found = new ArrayList<>();
		// Clicks the first view in the window whose text matches the label's string.
		a.getWindow().getDecorView().findViewsWithText(found, s(label), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Fills the password dialog and presses OK. */
	static void fill(String... pwd) {
		Dialog d = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.edtOldPassword, R.id.edtNewPassword, R.id.edtConfirmPassword };
		for (int i = 0; i < 3; i++)
			((EditText) d.findViewById(ids[i])).setText(pwd[i]);
		d.findViewById(R.id.btnOK).performClick();
	}

	/** Runs a CameraClient call with a listener of its own; the answer's result and array. */
	static String ask(Runnable call) throws Exception {
		String[] r = new String[1];
		// Replaces the client's listener; the answer is joined as result + array text, so callers
		// can search it.
		CLIENT.addServerResultListener((res, array) -> r[0] = res + array);
		call.run();
		assertTrue(Given.until(() -> r[0] != null));
		return r[0];
	}

	static String rows(ListView lv) {
		List<CharSequence> r = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText());
		return r.toString();
	}

	static boolean toast(int id) throws Exception {
		// Polls until the latest toast shows the given string.
		return Given.until(() -> s(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
