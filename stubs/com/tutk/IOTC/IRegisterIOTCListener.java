// Stand-in for the camera vendor's P2P SDK: the callbacks a camera sends to its listeners.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveChannelInfo(NSCamera camera, int avChannel, int resultCode);

	void receiveFrameData(NSCamera camera, int avChannel, Bitmap bmp);

	void receiveFrameInfo(NSCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount);

	void receiveIOCtrlData(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

	/** resultCode: 2 connected, 4 unknown device, 5 wrong password. */
	void receiveSessionInfo(NSCamera camera, int resultCode);

	void initSendAudio(Camera camera, boolean success);

	void receiveOriginalFrameData(Camera camera, int avChannel, byte[] data, int length, byte[] frameInfo,
			int frameInfoSize);

	void receiveRGBData(Camera camera, int avChannel, byte[] data, int width, int height);
}
