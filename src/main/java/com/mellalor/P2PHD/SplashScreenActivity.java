/*
 * Shows an animated splash screen with the app version, loads the saved cameras from the local
 * "device" table into VideoList's static lists, and after a delay opens VideoList and finishes. An
 * update path also exists. cheakNewVersion fetches version JSON on a worker thread and sends
 * TO_LOGIN_ACTIVITY or TO_UPDATA_DLG to tologinhandler, which runs on the main thread. Depending
 * on the server flag, an update either asks the user first or downloads at once. The download
 * reports through currentdownHandler, which drives the progress dialog and finally opens the APK
 * for installation. The version and flag fields are written by the worker thread and read by these
 * handlers.
 */
package com.mellalor.P2PHD;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;

import java.io.File;

public class SplashScreenActivity extends SherlockActivity {

	/**
	 * Delay in milliseconds before VideoList opens on the first launch. Later launches in the same
	 * process wait only 500 ms.
	 */
	private static final int SPLASH_DISPLAY_TIME = 3500;
	private static final int TO_LOGIN_ACTIVITY = 0x100;
	private static final int TO_UPDATA_DLG = 0x101;
	/**
	 * Static, so it survives across instances of this activity for the life of the process. Only
	 * the first instance gets the long delay.
	 */
	private static boolean isFirstLaunch = true;
	
	private ImageView mImageView = null;
	private AppUpdate appUpdate=new AppUpdate();
	private ProgressDialog downProgressDialog;
	
	private String searchResultString = "";
	private String newversionString = "";
	/**
	 * "False" means the user is asked before downloading and before installing. Any other value,
	 * including empty, downloads and installs without asking.
	 */
	private String newflagString = "";
	private String newappsrcString = "";
	private String currentVersionString ="";
	
	private Handler handler=new Handler();
	
	/**
	 * Built once in onCreate and reused for every send to tologinhandler.
	 */
	private Message msgtologin;
	private Message msgtoupdata;
	static final String HOST_URL = System.getProperty("p2phd.update.host", "http://updates.example");
	
	private Handler tologinhandler;
	
	
	// Tracks the APK download: 0 = started, 1 = progress, 2 = finished
	public Handler currentdownHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(!Thread.currentThread().isInterrupted()){
				switch(msg.what){
				case 0:
					downProgressDialog.show();
					// Sizes are shown in kilobytes. For example, 3,145,728 bytes gives a maximum
					// of 3072, and integer division drops any remainder.
					downProgressDialog.setMax((int)(appUpdate.getFilelength()/1024));
					Log.i("currentdownHandler", "downloadprogressbar.setMax");
					break;
				case 1:
					Log.i("currentdownHandler", "downedlength=="+appUpdate.getDownedlength()); 
					downProgressDialog.setProgress(appUpdate.getDownedlength()/1024);
					break;
				case 2: 
					downProgressDialog.dismiss();
					// With the "False" flag, the user confirms installation in a dialog. Otherwise
					// the APK opens immediately and this activity finishes.
					if(newflagString.equals("False")) {
						haveDownload();
					}else {
						installNewApk();
						SplashScreenActivity.this.finish();
					}	
					Toast.makeText(getApplicationContext(), getString(R.string.app_update_download_ok), Toast.LENGTH_LONG).show();
					break;
				}
			} 
			
		}
		
	};
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
		setContentView(R.layout.splash_activity);
		
		msgtologin=new Message();
		msgtologin.what=TO_LOGIN_ACTIVITY;
		msgtoupdata=new Message();
		msgtoupdata.what=TO_UPDATA_DLG;
		
		
		try {
			// If the package lookup fails, the string stays empty, so the label reads just "V" and
			// cheakNewVersion sends no message.
			currentVersionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
		}
		TextView vTextView = (TextView)findViewById(R.id.versionTextView);
		vTextView.setText("V" + currentVersionString);
		
		initView();

		// This navigation runs on its own timer, independently of the update path.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent mainIntent = new Intent(SplashScreenActivity.this,
						VideoList.class);
				SplashScreenActivity.this.startActivity(mainIntent);
				SplashScreenActivity.this.finish();
				overridePendingTransition(R.anim.mainfadein,
						R.anim.splashfadeout);
			}
		}, isFirstLaunch ? SPLASH_DISPLAY_TIME : 500);
		isFirstLaunch = false;
		
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

		// Created here on the main thread, so its messages are handled there. cheakNewVersion
		// sends to it and must therefore not run before onCreate has set it.
		tologinhandler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!Thread.currentThread().isInterrupted()){
					switch(msg.what){
					case TO_LOGIN_ACTIVITY:
						Intent mainIntent = new Intent(SplashScreenActivity.this,
								VideoList.class);
						SplashScreenActivity.this.startActivity(mainIntent);
						SplashScreenActivity.this.finish();
						break;
					case TO_UPDATA_DLG:
						L.i("currentdownHandler", "有更新版本");
						if(newflagString.equals("False")) {
							showUpdataDialog(null);
						}else {
							// Forced download: this variant of the progress dialog has no cancel
							// button.
							showdownProgressDialogn();
							appUpdate.downAppFile(newappsrcString, currentdownHandler, getString(R.string.app_name_apk));
						}
						break;
					}
				} 
			}
		};
		isFirstLaunch=false;
		
		initCameraList();
		
	}
	
	
	
	private void initCameraList() {
		DatabaseManager mDbhelper = new DatabaseManager(this);
		SQLiteDatabase db = mDbhelper.getReadableDatabase();
		// The "_id LIMIT 100" order clause returns at most 100 rows, in _id order.
		Cursor cursor = db.query("device", 
				new String[] { "_id", "dev_nickname", "dev_uid", "dev_name",
				"dev_pwd", "view_acc", "view_pwd","event_notification", "camera_channel", "snapshot",
				"ask_format_sdcard", "cameraStatus","cameraShareFrom", "ownerCameraId","cameraModel" }, null, null, null, null, "_id LIMIT " + 100);
		// Both lists are cleared and then filled in the same loop iteration, so index i in each
		// refers to the same database row.
		VideoList.myCameraList.clear();
		VideoList.DeviceList.clear();
		while (cursor.moveToNext()) {
			long db_id = cursor.getLong(cursor.getColumnIndex("_id"));
			String dev_nickname = cursor.getString(cursor.getColumnIndex("dev_nickname"));
			String dev_uid = cursor.getString(cursor.getColumnIndex("dev_uid"));
			String view_acc = cursor.getString(cursor.getColumnIndex("view_acc"));
			String view_pwd = cursor.getString(cursor.getColumnIndex("view_pwd"));
			int event_notification = cursor.getInt(cursor.getColumnIndex("event_notification"));
			int channel = cursor.getInt(cursor.getColumnIndex("camera_channel"));
			int cameraModel = cursor.getInt(cursor.getColumnIndex("cameraModel"));
			MyCamera camera = new MyCamera(dev_nickname, dev_uid, view_acc,view_pwd);
			// Only model 0 is set explicitly to H264. Other values leave whatever model the
			// MyCamera constructor set.
			if (cameraModel == 0) {
				camera.cameraModel = NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264;
			}
			
			camera.pushNotificationStatus	= String.valueOf(event_notification);
			
			// The camera's UUID is passed into DeviceInfo, which ties each device record to its
			// camera object.
			DeviceInfo dev = new DeviceInfo(db_id, camera.getUUID(), dev_nickname, dev_uid, view_acc, view_pwd,
											"", event_notification, channel, null);

			VideoList.DeviceList.add(dev);
			VideoList.myCameraList.add(camera);
		}
		// The cursor is closed before the database that owns it.
		cursor.close();
		db.close();
	}
	
	private void initView() {
		mImageView = (ImageView) findViewById(R.id.imageView1);
		// Scales the logo up from nothing around its centre while fading it in from 0.1 to full
		// opacity. The set's 2000 ms duration applies to both animations.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		AnimationSet setAnimationGroup = new AnimationSet(true);
		setAnimationGroup.addAnimation(scaleAnimation);
		setAnimationGroup.addAnimation(alphaAnimation);
		setAnimationGroup.setDuration(2000);
		mImageView.startAnimation(setAnimationGroup);
	}
	
	
	
	
	public void cheakNewVersion() {
		// Without a network, the code goes straight to VideoList and does no update check.
		if (AppUpdate.isNetworkAvailable(this)) {
			try {
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
			   				searchResultString = AppUpdate.getUpdataVerJSON(
			   						HOST_URL + "/ajax.ashx?method=getfiles&Name=" + getString(R.string.app_updata_sever_name));
			   				L.i("searchResultString", "searchResultString-->" + searchResultString);
			   				// An empty reply sends no message, so only the delayed runnable from
			   				// onCreate moves on.
			   				if (searchResultString.length() != 0) {
			   					if (appUpdate.decUpdataVerJSON(searchResultString)) {
			   						newversionString = appUpdate.getUdversionString();
									newappsrcString = HOST_URL + appUpdate.getUdappsrcString();
									newflagString = appUpdate.getUdflagString();
									
									appUpdate.getUddescriptionString();
									// If either version string is empty, no message is sent.
									if (newversionString.length() == 0 || currentVersionString.length() == 0) {
										
									}else {
										// Plain string equality: any difference, even an older
										// version on the server, leads to the update path.
										if (newversionString.equals(currentVersionString)) {
											tologinhandler.sendMessage(msgtologin);
										}else {
											tologinhandler.sendMessage(msgtoupdata);
										}
									}
			   					} else {
			   						tologinhandler.sendMessage(msgtologin);
			   					}
			   				}
						} catch (Exception e) {
							e.printStackTrace();
							tologinhandler.sendMessage(msgtologin);
						}
					}
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
				tologinhandler.sendMessage(msgtologin);
			}
		} else {
			tologinhandler.sendMessage(msgtologin);
		}
	}
	
	
	
	public void showUpdataDialog(View v) {
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.app_update_current_version));
		sb.append(currentVersionString);
		sb.append("\n");
		sb.append(getString(R.string.app_update_found_newversion));
		sb.append(newversionString);
		sb.append("\n");
		sb.append(getString(R.string.app_update_sure_updata));
		// The dialog is not cancelable, so the user must choose between updating now and
		// continuing to VideoList.
		Dialog dialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(getString(R.string.app_update_updata_app_title))
		.setMessage(sb.toString())
		.setPositiveButton(getString(R.string.app_update_to_updata), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showdownProgressDialog();
				appUpdate.downAppFile(newappsrcString, currentdownHandler, getString(R.string.app_name_apk));
			}
		})
		.setNegativeButton(getString(R.string.app_update_to_after), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				tologinhandler.sendMessage(msgtologin);
				dialog.dismiss();
			}
		})
		.create();
		dialog.show();
	}
	
	protected void haveDownload() {
		// Posted through `handler` so the dialog is built on the main thread.
		handler.post(new Runnable() {			
			@Override
			public void run() {
				Dialog installDialog = new AlertDialog.Builder(SplashScreenActivity.this).setTitle(getString(R.string.app_update_download_ok))
						.setMessage(getString(R.string.app_update_sure_install))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										installNewApk();
										SplashScreenActivity.this.finish();
									}
								}).setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										tologinhandler.sendMessage(msgtologin);
									}
								}).create();
				installDialog.show();
			}
		});
	}
	
	protected void installNewApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the file named app_name_apk at the root of external storage. This is the same name
		// passed to downAppFile.
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), 
				getString(R.string.app_name_apk))), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * Unlike showdownProgressDialogn, this variant adds a cancel button that stops the download
	 * and moves on to VideoList.
	 */
	public void showdownProgressDialog() {
		downProgressDialog = new ProgressDialog(this);
		downProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downProgressDialog.setTitle(getString(R.string.app_update_have_downloading));
		downProgressDialog.setIcon(android.R.drawable.ic_menu_more);
		// Progress and maximum are both filled in kilobytes, which matches the divisions by 1024
		// in currentdownHandler.
		downProgressDialog.setProgressNumberFormat("%1d kb/%2d kb");
		downProgressDialog.setCancelable(false);//不响应返回键
		downProgressDialog.setCanceledOnTouchOutside(false);//不响应点击事件
		downProgressDialog.setButton(getString(R.string.app_update_have_canceldownload), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sets the cancel flag on appUpdate and then continues to VideoList.
				appUpdate.setFlagCancel(true);
				downProgressDialog.dismiss();
				tologinhandler.sendMessage(msgtologin);
			}
		});
	}
	public void showdownProgressDialogn() {
		downProgressDialog = new ProgressDialog(this);
		downProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downProgressDialog.setTitle(getString(R.string.app_update_have_downloading));
		downProgressDialog.setIcon(android.R.drawable.ic_menu_more);
		downProgressDialog.setProgressNumberFormat("%1d kb/%2d kb");
		downProgressDialog.setCancelable(false);//不响应返回键
		downProgressDialog.setCanceledOnTouchOutside(false);//不响应点击事件
		
	}
	
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
