// Stand-in for the camera vendor's P2P SDK: IOCtrl message types and payload formats.
package com.tutk.IOTC;

import java.util.Calendar;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 0x032A;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 0x032B;
	public static final int IOTYPE_USER_IPCAM_EVENT_REPORT = 0x1FFF;

	public static class SMsgAVIoctrlSetPasswdReq {
		/** 64 bytes: old password in 0-31, new in 32-63, zero padded. */
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] b = new byte[64], o = oldPwd.getBytes(), n = newPwd.getBytes();
			System.arraycopy(o, 0, b, 0, Math.min(o.length, 32));
			System.arraycopy(n, 0, b, 32, Math.min(n.length, 32));
			return b;
		}
	}

	/** 8 bytes: year (2 bytes little-endian), month (1-based), day, weekday, hour, minute, second. */
	public static class STimeDay {
		private final byte[] b;

		public STimeDay(byte[] data) {
			b = data.clone();
		}

		/** Sets Calendar.MONTH to the stored 1-based month as it is, so the result is one month late. */
		public long getTimeInMillis() {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(Packet.byteArrayToShort_Little(b, 0), b[2], b[3], b[5], b[6], b[7]);
			return cal.getTimeInMillis();
		}
	}
}
