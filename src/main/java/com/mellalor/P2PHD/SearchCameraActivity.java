package com.mellalor.P2PHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tutk.IOTC.Camera;

/**
 * Lists the UIDs of the cameras found on the LAN. A tap opens AddDeviceActivity with that UID,
 * the manual button opens it empty; Back returns to VideoList, which finished itself.
 */
public class SearchCameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_camera_activity);

		final String[] uids = Camera.SearchLAN();
		ListView listView = (ListView) findViewById(R.id.searchListView);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, uids));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchCameraActivity.this, AddDeviceActivity.class);
				intent.putExtra("dev_uid", uids[position]);
				startActivity(intent);
				finish();
			}
		});
	}

	/** The manual-add button: AddDeviceActivity with an empty UID. */
	public void addManually(View v) {
		startActivity(new Intent(this, AddDeviceActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, VideoList.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
