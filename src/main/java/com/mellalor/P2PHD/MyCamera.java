package com.mellalor.P2PHD;

import com.tutk.IOTC.NSCamera;

import java.util.UUID;

/** A camera of the app, with a UUID made when it is built. */
public class MyCamera extends NSCamera {

	private final String uuid = UUID.randomUUID().toString();

	public MyCamera(String name, String uid, String user, String pwd) {
		super(name, uid, user, pwd);
	}

	public String getUUID() {
		return uuid;
	}
}
