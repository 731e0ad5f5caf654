/*
 * Runs the app from its splash screen under Robolectric and prints what the user sees on each
 * screen. start() first saves one device row for each UID in the properties file named by system
 * property p2phd.cameras. It then builds the splash and advances the main looper clock by 3.6 s so
 * the splash starts its next activity, and builds VideoList from the intent the splash started.
 * Once frames() counts enough monitor images, it prints the grid through show() and the text of
 * notification 0. show() and print() walk the visible view tree depth first and print one line per
 * view.
 */
package com.mellalor.P2PHD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Properties;

/**
 * The start (README): launches the app as its launcher does, against the stand-in server and cameras of stubs/,
 * lets the splash pass and prints what the user then sees. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server: " + Given.SERVER.url());
		// a user who added the stand-in cameras before (stubs/cameras.properties)
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		Properties cameras = new Properties();
		// The property must be set: a null name makes FileInputStream throw NullPointerException.
		cameras.load(new java.io.FileInputStream(System.getProperty("p2phd.cameras")));
		int n = 1;
		// The TreeSet sorts the UIDs, so names follow UID order; for example, UIDs ending 02 and
		// 01 become "Camera 2" and "Camera 1" respectively.
		for (String uid : new java.util.TreeSet<String>(cameras.stringPropertyNames()))
			db.addDevice("Camera " + n++, uid, "", "", "admin", cameras.getProperty(uid), 3, 0, "0", "", "", 0);

		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		show(splash);
		// Robolectric runs every main-looper task that falls due within these 3.6 s, which
		// includes the splash's delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		// Taking the intent from the splash gives VideoList the same extras its launcher would
		// pass.
		Intent grid = shadowOf(splash).getNextStartedActivity();
		final VideoList videoList = Robolectric.buildActivity(VideoList.class, grid).setup().get();
		// The grid is printed only after every entry in cameraList has a monitor view showing a
		// bitmap, so the first frames are in the output.
		Given.until(() -> frames(videoList.getWindow().getDecorView()) >= VideoList.cameraList.size());
		show(videoList);
		System.out.println("  status bar: " + shadowOf((NotificationManager) videoList.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Counts ImageViews with id monitor whose drawable is a BitmapDrawable; for example, two
	 * monitors with frames and one still empty give 2.
	 */
	static int frames(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
				&& v.getId() == R.id.monitor)
			return 1;
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += frames(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/**
	 * The latest dialog is cast to AlertDialog, so a plain Dialog as the latest one would throw
	 * ClassCastException.
	 */
	static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + " (" + a.getTitle() + ")");
		print(a.getWindow().getDecorView(), "  ");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("  dialog: " + shadowOf(dialog).getMessage());
	}

	/**
	 * A view that is INVISIBLE or GONE hides its whole subtree as well. Each view prints at most
	 * one line, chosen in this order: non-empty text, then content description, then bitmap width
	 * x height.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		else if (v.getContentDescription() != null)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + v.getContentDescription());
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
			System.out.println(indent + (v.getId() == R.id.monitor ? "frame " : "image ")
					+ ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() + "x"
					+ ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getHeight());
		// Children are indented one more space only below groups that have an id, so nested
		// layouts without an id keep the same indent.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + (v.getId() == View.NO_ID ? "" : " "));
	}
}
