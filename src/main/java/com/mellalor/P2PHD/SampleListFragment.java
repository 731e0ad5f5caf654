package com.mellalor.P2PHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The sliding menu's list on SetUserActivity. Its one row goes back to the cameras.
 */
public class SampleListFragment extends ListFragment {

	/** Needed by the fragment manager to recreate the fragment. */
	public SampleListFragment() {
	}

	/** The host is read back through getActivity(). */
	public SampleListFragment(Activity activity) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_list_item_1, new CharSequence[] { getText(R.string.my_camera) }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		startActivity(new Intent(activity, SplashScreenActivity.class)); // it loads the saved cameras, then opens the grid
		activity.finish();
	}
}
