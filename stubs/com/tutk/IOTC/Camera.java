// Stand-in for the camera vendor's P2P SDK: SDK init and LAN search. The cameras "on the network" are the
// UID=password lines of the file named by system property p2phd.cameras (default stubs/cameras.properties).
package com.tutk.IOTC;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Camera {
	private static Map<String, String> devices;

	public static int init() {
		return 0;
	}

	public static int uninit() {
		return 0;
	}

	/** UIDs of the stand-in cameras, sorted. */
	public static String[] SearchLAN() {
		Map<String, String> d = devices();
		synchronized (d) {
			return d.keySet().toArray(new String[0]);
		}
	}

	/** UID -> device password, read from the file once; password changes are kept here in memory. */
	static synchronized Map<String, String> devices() {
		if (devices == null) {
			devices = new TreeMap<String, String>();
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("p2phd.cameras", "stubs/cameras.properties"))) {
				p.load(in);
			} catch (IOException e) {
				L.e("Camera", "cameras file: " + e);
			}
			for (String uid : p.stringPropertyNames())
				devices.put(uid, p.getProperty(uid));
		}
		return devices;
	}
}
