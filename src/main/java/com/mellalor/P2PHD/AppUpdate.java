/*
 * Checks for a newer app version and downloads the app file. getUpdataVerJSON fetches a body,
 * decUpdataVerJSON parses it into four string fields, and the getters read those fields back;
 * before a successful parse they return "". downAppFile streams a file on a background thread. It
 * publishes its progress through volatile fields and handler messages 0, 1 and 2, and
 * setFlagCancel, called from any thread, stops the copy loop.
 */
package com.mellalor.P2PHD;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Asks the update server for the newest version and downloads the app file. */
public class AppUpdate {

	/**
	 * A parse that fails partway keeps the fields already assigned; if "flag" is missing, the
	 * version is new but the other three keep their earlier values.
	 */
	private String udversionString = "", udflagString = "", uddescriptionString = "", udappsrcString = "";
	/**
	 * Written by the download thread and read through the getters from another thread, hence
	 * volatile.
	 */
	private volatile long filelength;
	private volatile int downedlength;
	private volatile boolean flagCancel;

	/**
	 * Returns false when there is no active network at all, as well as when one exists but is not
	 * connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The body of a GET, or "" on any failure. */
	public static String getUpdataVerJSON(String url) {
		// Any exception, including an HTTP error status that makes getInputStream throw, ends in
		// "". CameraClient also relies on this for its requests.
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The body is read in 4096-byte chunks and decoded as UTF-8, whatever charset the
				// server declares.
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			return "";
		}
	}

	/** Reads {"version","flag","description","appsrc"}; true when it parsed. */
	public boolean decUpdataVerJSON(String json) {
		// An empty or non-JSON string throws in the constructor, so the result is false.
		try {
			JSONObject o = new JSONObject(json);
			udversionString = o.getString("version");
			udflagString = o.getString("flag");
			uddescriptionString = o.getString("description");
			udappsrcString = o.getString("appsrc");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getUdversionString() {
		return udversionString;
	}

	public String getUdflagString() {
		return udflagString;
	}

	public String getUddescriptionString() {
		return uddescriptionString;
	}

	public String getUdappsrcString() {
		return udappsrcString;
	}

	/**
	 * Downloads url into the external storage folder on its own thread; tells handler 0 when the length is
	 * known, 1 on progress and 2 when done. setFlagCancel(true) stops it and deletes the partial file.
	 */
	public void downAppFile(final String url, final Handler handler, String fileName) {
		// Cleared before the thread starts, so a cancel from an earlier download does not stop
		// this one at once.
		flagCancel = false;
		// fileName is resolved under the external storage root; any existing file there is
		// overwritten.
		final File file = new File(Environment.getExternalStorageDirectory(), fileName);
		new Thread(() -> {
			boolean done = false;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					// getContentLengthLong gives -1 when the server sends no length, and
					// getFilelength then returns -1.
					filelength = c.getContentLengthLong();
					downedlength = 0;
					// Message 0 tells the handler that getFilelength is now valid and that the
					// count has been reset to 0.
					handler.sendEmptyMessage(0);
					byte[] buf = new byte[8192];
					int n;
					// Cancellation is checked before each read. Each chunk read sends message 1,
					// so a 20000-byte body read in full 8192-byte chunks sends three progress
					// messages.
					while (!flagCancel && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						downedlength += n;
						handler.sendEmptyMessage(1);
					}
					// A cancel that lands after the last read still counts as not done, so the
					// file is deleted.
					done = !flagCancel;
				} finally {
					c.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On a cancel or an exception the partial file is deleted and no message reports the
			// failure to the handler.
			if (done) {
				handler.sendEmptyMessage(2);
			} else {
				file.delete();
			}
		}).start();
	}

	public long getFilelength() {
		return filelength;
	}

	public int getDownedlength() {
		return downedlength;
	}

	public void setFlagCancel(boolean flagCancel) {
		this.flagCancel = flagCancel;
	}
}
