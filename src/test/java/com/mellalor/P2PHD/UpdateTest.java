/*
 * Tests the app update flow reached from SetUserActivity, opened through AccountTest.user as
 * alice. Each test first sets the offer on Given.SERVER. update(size) offers 2.0, waits until the
 * label reads the new-version text plus "2.0", clicks the label and confirms the dialog.
 * downloadAndInstall then checks the progress counts, the file size and that confirming install
 * deletes the file and starts no activity. cancelDownload presses the progress dialog's positive
 * button as soon as the dialog appears.
 */
package com.mellalor.P2PHD;

import static com.mellalor.P2PHD.AccountTest.s;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	static {
		Given.SERVER.url();
	}

	/** The same version on the server says there is none. */
	@Test
	public void sameVersion() throws Exception {
		Given.SERVER.setUpdate("1.0", "False", "", new byte[1]);
		TextView label = (TextView) AccountTest.user("alice", "abc123").findViewById(R.id.appnewVersionTextView);
		assertTrue(Given.until(() -> label.getText().toString().equals(s(R.string.app_update_have_nonewversion))));
		// With no newer version, the label must not react to clicks.
		assertFalse(label.isClickable());
	}

	/** A new version downloads with progress, then an archive not signed like the app is deleted, not installed. */
	@Test
	public void downloadAndInstall() throws Exception {
		// 3 << 20 is 3145728 bytes, that is 3 MiB.
		SetUserActivity u = update(3 << 20);
		assertTrue(AccountTest.toast(R.string.app_update_download_ok));
		ProgressDialog p = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		// Progress counts in units of 1024 bytes: 3145728 / 1024 = 3072 for both progress and max.
		// The dialog must be dismissed once the download ends.
		assertEquals("3072/3072 false", p.getProgress() + "/" + p.getMax() + " " + p.isShowing());
		File apk = new File(Environment.getExternalStorageDirectory(), s(R.string.app_name_apk));
		assertEquals(3 << 20, apk.length());
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.app_update_sure_install), shadowOf(install).getMessage());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(apk.exists());
		// No started activity means the installer was never opened for the archive.
		assertNull(shadowOf(u).getNextStartedActivity());
	}

	/** Cancel download stops it midway (the download waits at its next progress message meanwhile). */
	@Test
	public void cancelDownload() throws Exception {
		// 5 << 20 is 5242880 bytes, larger than in downloadAndInstall, so the cancel press has
		// time to land before the download ends.
		update(5 << 20);
		ProgressDialog p = null;
		// Polls for up to 10 s of wall time; if no ProgressDialog appears in that time, p stays
		// null and p.isShowing() below throws NullPointerException.
		for (long end = System.currentTimeMillis() + 10000; p == null && System.currentTimeMillis() < end;)
			synchronized (Looper.getMainLooper().getQueue()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
					p = (ProgressDialog) ShadowDialog.getLatestDialog();
					p.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
		File apk = new File(Environment.getExternalStorageDirectory(), s(R.string.app_name_apk));
		// A cancelled download must leave no partial file behind.
		assertTrue(Given.until(() -> !apk.exists()));
		assertFalse(p.isShowing());
		// The success toast must not appear after a cancel.
		assertNotEquals(s(R.string.app_update_download_ok), ShadowToast.getTextOfLatestToast());
	}

	/** Offers version 2.0 (size bytes), checks the label, opens its dialog and presses Update. */
	static SetUserActivity update(int size) throws Exception {
		Given.SERVER.setUpdate("2.0", "False", "", new byte[size]);
		SetUserActivity u = AccountTest.user("alice", "abc123");
		TextView label = (TextView) u.findViewById(R.id.appnewVersionTextView);
		// Waits for the exact text, for example the new-version string followed by "2.0". Only
		// then is the label clickable.
		assertTrue(Given.until(() -> label.getText().toString().equals(s(R.string.app_update_have_newversion) + "2.0")));
		assertTrue(label.isClickable());
		label.performClick();
		// The latest alert dialog is the one the label click opened; its positive button starts
		// the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return u;
	}
}
