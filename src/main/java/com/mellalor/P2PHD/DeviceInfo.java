/*
 * Holds one stored camera's data in public mutable fields set by the constructor;
 * AdvancedSettingActivity edits View_Password in place and writes the record back by DBID.
 */
package com.mellalor.P2PHD;

import android.graphics.Bitmap;

/** What the app keeps about a stored camera. */
public class DeviceInfo {

	/**
	 * The device table's _id, used as the key by updateDeviceInfoByDBID.
	 */
	public long DBID;
	public String UUID, NickName, UID, View_Account, View_Password, Status;
	public int EventNotification, ChannelIndex;
	public Bitmap Snapshot;

	public DeviceInfo(long DBID, String UUID, String NickName, String UID, String View_Account,
			String View_Password, String Status, int EventNotification, int ChannelIndex, Bitmap Snapshot) {
		this.DBID = DBID;
		this.UUID = UUID;
		this.NickName = NickName;
		this.UID = UID;
		this.View_Account = View_Account;
		this.View_Password = View_Password;
		this.Status = Status;
		this.EventNotification = EventNotification;
		this.ChannelIndex = ChannelIndex;
		this.Snapshot = Snapshot;
	}
}
