package com.mellalor.P2PHD;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tutk.IOTC.NSCamera;

import org.json.JSONArray;

/**
 * Client of the vendor's account server (accounts and camera sharing). Each request runs on its own thread;
 * the answer, a JSON array led by {"result": ...}, goes to the held listener on the main thread.
 */
public class CameraClient {

	public interface ServerResultListener {
		void serverResult(String result, JSONArray jsonArray);
	}

	private static final CameraClient client = new CameraClient();

	/** The logged-in user. */
	public String userNameString = "";
	private ServerResultListener listener;
	private Context context;

	public static CameraClient shareCameraClient() {
		return client;
	}

	/** Replaces the held listener. */
	public void addServerResultListener(ServerResultListener l) {
		listener = l;
	}

	public void removeServerResultListener() {
		listener = null;
	}

	/** Answers LOGIN_OK (then userNameString is user) or LOGIN_FAIL. */
	public void login(Context context, String user, String pwd) {
		this.context = context.getApplicationContext();
		request(user, "method", "login", "user", user, "pwd", pwd);
	}

	public void saveUserToDatabase(String user, String pwd) {
		new DatabaseManager(context).saveUser(user, pwd);
	}

	public void modifyUserPassword(String user, String oldPwd, String newPwd) {
		request(null, "method", "modifyUserPassword", "user", user, "oldPwd", oldPwd, "newPwd", newPwd);
	}

	public void getShareCamera(String devUID) {
		request(null, "method", "getShareCamera", "user", userNameString, "devUID", devUID);
	}

	public void shareCamera(NSCamera camera, String shareUser, String status, String devUID) {
		request(null, "method", "shareCamera", "user", userNameString, "shareUser", shareUser, "status", status,
				"devUID", devUID, "cameraName", camera == null ? "" : camera.name);
	}

	public void deleteshareCamera(String devUID, String ownerCameraId) {
		request(null, "method", "deleteshareCamera", "user", userNameString, "devUID", devUID, "ownerCameraId",
				ownerCameraId);
	}

	/**
	 * GET {base}/account?name=value&... . A failed request or an unreadable answer gives NETWORK_ERROR with an
	 * empty array. loginUser, when set, becomes userNameString on LOGIN_OK.
	 */
	private void request(final String loginUser, String... params) {
		StringBuilder url = new StringBuilder(System.getProperty("p2phd.account.url", "http://account.vendor.example"))
				.append("/account");
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(CheckPwdFormat.encUrl(params[i + 1]));
		}
		final String u = url.toString();
		new Thread(() -> {
			String result;
			JSONArray array;
			try {
				array = new JSONArray(AppUpdate.getUpdataVerJSON(u)); // a plain GET, "" on failure
				result = array.getJSONObject(0).getString("result");
			} catch (Exception e) {
				array = new JSONArray();
				result = "NETWORK_ERROR";
			}
			final String r = result;
			final JSONArray a = array;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (loginUser != null && r.equals("LOGIN_OK")) {
					userNameString = loginUser;
				}
				if (listener != null) {
					listener.serverResult(r, a);
				}
			});
		}).start();
	}
}
