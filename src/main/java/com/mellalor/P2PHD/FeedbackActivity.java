/*
 * Takes a feedback text and passes it to the system send chooser.
 */
package com.mellalor.P2PHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A message field whose text is handed to the system's send chooser.
 */
public class FeedbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
	}

	/** The send button. */
	public void sendFeedback(View v) {
		String text = ((EditText) findViewById(R.id.feedbackEditText)).getText().toString();
		// Only an empty field is refused; text made of spaces still goes out.
		if (text.length() == 0) {
			Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// A plain-text ACTION_SEND wrapped in a chooser, so the user picks the app that sends it.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(send, getText(R.string.feedback_send)));
	}
}
