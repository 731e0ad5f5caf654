/*
 * Lets the user share one camera with other accounts by user name, see which accounts it is shared
 * with, and revoke a share by tapping an entry. onCreate finds the matching NSCamera in
 * VideoList.cameraList, registers a result listener on the shared CameraClient, and then asks the
 * server for the existing shares. Each server reply reaches that listener and is replayed on the
 * UI thread, where it fills `list` (read by the inner adapter) or shows an alert. The listener is
 * removed again in onDestroy.
 */
package com.mellalor.P2PHD;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.tutk.IOTC.NSCamera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareCameraActivity extends SherlockActivity {
	
	/**
	 * Backing data for the list view. It is changed only on the UI thread, by the click handler
	 * and inside the runOnUiThread block, and the adapter reads it directly.
	 */
	private List<SharedCamera> list = new ArrayList<SharedCamera>();
	
	private SharedCameraListAdapter	adapter = null;
	private ListView listView = null;
	private EditText shareUserEditText;
	
	/**
	 * Taken from the "dev_uid" extra; it is also the camera key sent with every share, list and
	 * delete request.
	 */
	private String	devUID;
	/**
	 * Stays null when no camera in VideoList.cameraList matches, or when the model extra is
	 * neither of the two strings checked below.
	 */
	private NSCamera mCamera;
	
	/**
	 * Progress dialog shown while a share request is pending; showAlert dismisses it, so any reply
	 * that shows an alert also closes it.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_camera_activity);
		
		shareUserEditText = (EditText) findViewById(R.id.shareUserEditText);
		
		Bundle bundle = getIntent().getExtras();
		devUID  = bundle.getString("dev_uid");
		
		// MJPEG cameras are identified by their DDNS address, H264 cameras by their UID
		String camera_modelString = bundle.getString("camera_model");
		if (camera_modelString.equals("CAMERA_MODEL_MJPEG"))
		{
			for (NSCamera camera : VideoList.cameraList) {
				if(devUID.equalsIgnoreCase(camera.ddns)){
					mCamera = camera;
					break;
				}
			}
		}else if (camera_modelString.equals("CAMERA_MODEL_H264"))
		{
			for (NSCamera camera : VideoList.cameraList) {
				if(devUID.equalsIgnoreCase(camera.uid)){
					mCamera = camera;
					break;
				}
			}
		}
		
		listView = (ListView)findViewById( R.id.shareListView );
		
		adapter = new SharedCameraListAdapter( getLayoutInflater() );
		listView.setAdapter( adapter );
		
		// Tapping an entry revokes the share for that user
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){

			// The click position indexes straight into `list` because getCount returns
			// list.size().
			SharedCamera sharedCamera	= list.get( position );
			
			CameraClient.shareCameraClient().deleteshareCamera(devUID, sharedCamera.idString);	
			
			// The entry is removed locally as soon as the delete request is issued, without
			// waiting for a server reply. notifyDataSetChanged must follow so the ListView does
			// not keep the old count.
			list.remove(position);
			adapter.notifyDataSetChanged();
		}

		});
		
		// The listener is registered before the request is sent, so that the reply has a listener
		// to reach.
		addCameraClientListener();
		CameraClient.shareCameraClient().getShareCamera( devUID );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CameraClient.shareCameraClient().removeServerResultListener();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces any existing items with one always-visible action, titled with the share
		// string, that triggers onOptionsItemSelected.
		menu.clear();
		
		SubMenu subMenu1 = menu.addSubMenu("");
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setTitle(getText(R.string.share));
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// If the text is empty, no request is sent and no dialog is shown. The method returns true
		// in both cases.
		String share_user = shareUserEditText.getText().toString();
		
		if (share_user.length() != 0)
		{
			showDialog(getText(R.string.share)+"...");
			
			// "1" is the share status, as the following log line records.
			CameraClient.shareCameraClient().shareCamera(mCamera, share_user, "1", devUID);
			
			Log.i("videolist", "camera_uid=" + devUID + "SHARE_STATUS=1");
		}
		
		return true;
	}
	
	private void addCameraClientListener(){
		CameraClient.shareCameraClient().addServerResultListener(new CameraClient.ServerResultListener() {
			
			@Override
			public void serverResult(final String resultString, final JSONArray jsonArray) {
				// The UI work is wrapped in runOnUiThread so that `list`, the adapter and the
				// dialogs are touched only from the main thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						if(resultString.equals("FIND_OK")){
							// The first array element is not a shared camera entry
							for (int i = 1; i < jsonArray.length(); i++) {
								try {
									JSONObject deviceJSONObject = jsonArray.getJSONObject(i);
									
									String idString = deviceJSONObject.getString( "ownerCameraId" );
									String userNameString = deviceJSONObject.getString( "cameraUserName" );
									
									list.add(new SharedCamera(  idString, userNameString ));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							adapter.notifyDataSetChanged();
						
						}else if (resultString.equals("SHARE_FAIL_USER_NOT_EXIST")) {
								showAlert(ShareCameraActivity.this,getText(R.string.tips_warning), getText(R.string.share_fail_user_not_exist), getText(R.string.ok));
							
							
						}else if (resultString.equals("SHARE_FAIL_CAMERA_EXIST")) {

								showAlert(ShareCameraActivity.this,getText(R.string.tips_warning), getText(R.string.share_fail_camera_exist), getText(R.string.ok));

						}else if (resultString.equals( getText(R.string.share_fail_share_yourself) )) {

								showAlert(ShareCameraActivity.this,getText(R.string.tips_warning), getText(R.string.share_fail_share_yourself), getText(R.string.ok));

						}else if (resultString.equals("SHARE_OK") || resultString.equals("SHARE_FAIL_EXIST")) {
							try {
								// Only element 1 is read. If the array has one element, nothing is
								// added, but the success alert below still appears.
								if ( jsonArray.length() > 1 ) {
									JSONObject deviceJSONObject = jsonArray.getJSONObject(1);
									
									String idString 		= deviceJSONObject.getString( "ownerCameraId" );
									String userNameString = deviceJSONObject.getString( "cameraUserName" );
									
									list.add(new SharedCamera(  idString, userNameString )); 
									
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							showAlert(ShareCameraActivity.this,getText(R.string.tips_warning), getText(R.string.share_success), getText(R.string.ok));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Dismisses any earlier dialog so that `dialog` holds only one. The new dialog is
	 * indeterminate and can be cancelled by the user.
	 */
	private void showDialog( CharSequence cs ){
		if( dialog != null && dialog.isShowing() ){
			dialog.dismiss();
		}
		
		dialog = ProgressDialog.show( this, "", cs, true, true );
	}
	
	private void showAlert(Context context,CharSequence title,CharSequence body,CharSequence btConfirm){
		if( dialog != null && dialog.isShowing() ){
			dialog.dismiss();
		}
		
		// The positive button's listener is empty, so tapping it just closes the alert.
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(body);
		builder.setPositiveButton(btConfirm, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    }
		}).show();
		
		
	}

	/**
	 * Reads the outer `list` directly, so every change to it needs notifyDataSetChanged. Item ids
	 * are simply positions.
	 */
	private class SharedCameraListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public final class ViewHolder{
			public TextView useTextView;
		}
		
		public SharedCameraListAdapter(LayoutInflater inflater )
		{
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem( int position ) {
			return list.get( position );
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			SharedCamera result	= (SharedCamera)getItem( position );
			ViewHolder holder;
			
			// A new row is inflated only when none is recycled. A recycled row reuses the
			// ViewHolder stored in its tag and skips findViewById.
			if(convertView == null){
				convertView	= mInflater.inflate( R.layout.share_camera_result, null );
				
				holder	= new ViewHolder();
				holder.useTextView = (TextView)convertView.findViewById(R.id.userNameTextView);
				convertView.setTag(holder);
			}else{
				holder	= (ViewHolder)convertView.getTag();
			}
			
			holder.useTextView.setText( result.userNameString );
			
			return convertView;
		}
	}
	
	/**
	 * idString holds the server's ownerCameraId and is what deleteshareCamera receives;
	 * userNameString is the text shown in each row.
	 */
	private class SharedCamera {
		public String userNameString;
		public String idString;
		
		public SharedCamera( String id, String userName )
		{
			idString		= id;
			userNameString	= userName;
		}
	}
}
