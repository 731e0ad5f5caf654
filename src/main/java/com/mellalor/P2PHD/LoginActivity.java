package com.mellalor.P2PHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;

/**
 * Logs in to the account server and opens SetUserActivity. The fields start with the user that
 * CameraClient.saveUserToDatabase stored.
 */
public class LoginActivity extends Activity {
	private EditText userEditText;
	private EditText passwordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		userEditText = (EditText) findViewById(R.id.loginUserEditText);
		passwordEditText = (EditText) findViewById(R.id.loginPasswordEditText);

		String[] user = new DatabaseManager(this).getUser();
		if (user != null) {
			userEditText.setText(user[0]);
			passwordEditText.setText(user[1]);
		}
	}

	/** The login button. The server's answer comes on the main thread. */
	public void login(View v) {
		final String user = userEditText.getText().toString();
		final String pwd = passwordEditText.getText().toString();
		if (user.length() == 0 || pwd.length() == 0) {
			Toast.makeText(this, R.string.login_field_empty, Toast.LENGTH_LONG).show();
			return;
		}
		final CameraClient client = CameraClient.shareCameraClient();
		client.addServerResultListener(new CameraClient.ServerResultListener() {
			public void serverResult(String result, JSONArray jsonArray) {
				if (result.equals("LOGIN_OK")) {
					client.saveUserToDatabase(user, pwd);
					Intent intent = new Intent(LoginActivity.this, SetUserActivity.class);
					// a password that breaks today's rules must be changed first
					intent.putExtra("mustToModifyPwd", !CheckPwdFormat.isUserPwdLegal(pwd));
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(LoginActivity.this, R.string.login_failed,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		client.login(this, user, pwd);
	}
}
