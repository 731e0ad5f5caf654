// Stand-in for the camera vendor's P2P SDK: its logging helper, writing to android.util.Log.
package com.tutk.IOTC;

import android.util.Log;

public class L {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
