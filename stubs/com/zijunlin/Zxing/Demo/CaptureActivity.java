// Stand-in for the camera barcode scanner (a device): a screen built in code whose text field holds what the
// camera "reads"; OK returns it as extra SCAN_RESULT with RESULT_OK.
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText text = new EditText(this);
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text.getText().toString()));
				finish();
			}
		});
		layout.addView(text);
		layout.addView(ok);
		setContentView(layout);
	}
}
