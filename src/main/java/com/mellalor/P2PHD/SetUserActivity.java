/*
 * Runs the account settings screen: it shows the signed-in user name and the installed version,
 * hosts a left sliding menu, and offers logout, password change and feedback. When the activity is
 * launched with the extra "mustToModifyPwd" set, onCreate opens the password dialog at once, and
 * that dialog cannot be dismissed until the server accepts the change. onCreate also starts a
 * background version check that reports to settextHandler with message code 0 or 1. From
 * showUpdataDialog, a download is started through AppUpdate; currentdownHandler receives its
 * progress codes 0, 1 and 2, then haveDownload offers installNewApk. installNewApk hands over the
 * APK only if its package name and signatures match this app.
 */
package com.mellalor.P2PHD;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 设置服务器用户信息的主界面
 */
public class SetUserActivity extends FragmentActivity {
	//版本更新相关参数

	static final String HOST_URL=System.getProperty("p2phd.update.host", "http://download.vendor.example");
    
    /**
     * Shared by the version-check thread, the download and currentdownHandler; it holds the parsed
     * update fields and the file and downloaded byte counts.
     */
    private AppUpdate appUpdate = new AppUpdate();
	private String searchResultString = "";
	/**
	 * Written on the background check thread and read later on the UI thread; it stays empty until
	 * a check parses successfully.
	 */
	private String newversionString = "";
	private String newflagString = "";
	private String newdescriptionString = "";
	private String newappsrcString = "";
	/**
	 * Stays empty if the package lookup fails, and cheakNewVersion then never updates the
	 * new-version label.
	 */
	private String currentVersionString = "";		//当前的版本号
	private ProgressDialog downProgressDialog;
	private TextView newappVersion;

	/**
	 * Used by haveDownload to post the install prompt onto the thread that created the activity.
	 */
	private Handler handler = new Handler();
	/**
	 * Assigned in onCreate before cheakNewVersion starts its thread, so the thread never finds it
	 * null.
	 */
	private Handler settextHandler = null;

	/**
	 * When true, the password dialog has no Cancel button and opens again after each failed server
	 * reply.
	 */
	private boolean mustToModifyPwd=false;	//用于判断是否要修改密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_user_activity);
		
		overridePendingTransition(R.anim.menlistfadein, R.anim.menlistfadeout);

		initSliderMenu();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			mustToModifyPwd = bundle.getBoolean("mustToModifyPwd");
		}

		if (mustToModifyPwd) {
			modifyUserPassword(null);
		}

		//显示用户名
		TextView usernameTextView=(TextView)this.findViewById(R.id.userNameTextView);
		usernameTextView.setText(CameraClient.shareCameraClient().userNameString);
		
		//获取版本名
		TextView appVersionTextView=(TextView)findViewById(R.id.appVersionTextView);
		try {
			currentVersionString = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			appVersionTextView.setText(currentVersionString);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		newappVersion=(TextView)findViewById(R.id.appnewVersionTextView);

		// Code 0 means the server version string equals the installed one; code 1 means it
		// differs. Only equality is tested, so any different string counts as new.
		settextHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				switch (msg.what) {
				case 0:
					newappVersion
							.setText(getString(R.string.app_update_have_nonewversion));
					L.i("currentdownHandler", "无更新版本");
					break;
				case 1:
					L.i("currentdownHandler", "有更新版本");
					newappVersion.setText(getString(R.string.app_update_have_newversion)
							+ newversionString);
					newappVersion.setTextColor(Color.parseColor("#FF0000"));
					// The label becomes clickable only in the differing case.
					newappVersion.setClickable(true);
					break;
				}
			}
		};
		// Must follow the settextHandler assignment, because the spawned thread posts to it.
		cheakNewVersion();
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_user, menu);
		return true;
	}
	
	SlidingMenu menu;

	/**
	 * Builds the left sliding menu and keeps the menu button's selected state matched to whether
	 * the menu is open.
	 */
	private void initSliderMenu() {
		menu = new SlidingMenu(this);
		
		menu.setMode(SlidingMenu.LEFT);

		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		menu.setShadowWidth(20);

		menu.setShadowDrawable(R.drawable.shadow);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// 设置划动时菜单的宽度
		menu.setBehindOffset(dm.widthPixels / 2);

		// 设置渐入渐出效果的值
		menu.setFadeDegree(0.35f);

		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		menu.setMenu(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new SampleListFragment(this)).commit();
		final Button menuButton =(Button) findViewById(R.id.btnMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's selected flag means the menu is open, so a click toggles between
				// showing the menu and showing the content.
				if(v.isSelected()){
					menu.showContent(true);
					v.setSelected(false);
				}else{
					menu.showMenu(true);
					v.setSelected(true);
				}
			}
		});
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen() {

				// Keeps the button's and the menu's selected states in step with the menu, however
				// it was opened, so the next click or Back closes it.
				menuButton.setSelected(true);
				menu.setSelected(true);
				menu.setSlidingEnabled(true);
			}
		});
		// Clears both selected flags however the menu was closed, so the next Menu or Back press
		// opens it again.
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				
				menuButton.setSelected(false);
				menu.setSelected(false);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Menu and Back toggle the sliding menu, using its selected flag. Returning true for every key
	 * keeps all keys away from default handling, so Back never finishes this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
			if(!menu.isSelected()){
				menu.showMenu(true);
				menu.setSelected(true);
			}else{
				menu.showContent(true);
				menu.setSelected(false);
			}
		}
		return true;
	}
        
	/**
	 * Cancels the notifications with ids 0 and 1.
	 */
	private void stopOnGoingNotification() {//清除通知栏
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		notificationManager.cancel(1);
	}

	/**
	 * Shared by logout, showDialog, dismissDialog and the password server listener, which
	 * dismisses whatever is stored here.
	 */
	private ProgressDialog dialog;
	/**
	 * 退出当前用户
	 * @param v
	 */
	public void logout(View v){
		stopOnGoingNotification();
		dialog = ProgressDialog.show(this, "", getText(R.string.logout), true, true);
		// The teardown runs on a daemon Timer after 100 ms, then switches to the UI thread. This
		// lets the progress dialog appear before the cameras are stopped.
		TimerTask task = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						for (NSCamera camera : VideoList.myCameraList) {
							camera.stop();
						}
						VideoList.myCameraList.clear();
						VideoList.DeviceList.clear();
						
						for (NSCamera camera : VideoList.publicCameraList) {
							camera.stop();
						}
						VideoList.publicCameraList.clear();
						
						// Runs after every camera in both lists has been stopped and the lists
						// have been cleared.
						Camera.uninit();
						CameraClient cameraClient=CameraClient.shareCameraClient();
						// Keeps the user name but stores an empty password before the app returns
						// to the login screen.
						cameraClient.saveUserToDatabase(cameraClient.userNameString,"");

						Intent intent = new Intent(SetUserActivity.this,
								LoginActivity.class);

						startActivity(intent);
						dismissDialog();
						SetUserActivity.this.finish();
					}
				});
			}
		};
		Timer timer = new Timer(true);
		timer.schedule(task, 100);
	}
	/**
	 * 修改用户密码
	 * @param v
	 */
	public void modifyUserPassword(View v){
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,R.style.HoloAlertDialog));
		final AlertDialog dlg = builder.create();

		dlg.setTitle(R.string.dialog_ModifySecurityCode);
		dlg.setIcon(android.R.drawable.ic_menu_more);
		dlg.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = dlg.getLayoutInflater();
		View view = inflater.inflate(R.layout.modify_security_code, null);
		dlg.setView(view);
		
		final EditText edtOldPassword = (EditText) view
				.findViewById(R.id.edtOldPassword);
		final EditText edtNewPassword = (EditText) view
				.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText) view
				.findViewById(R.id.edtConfirmPassword);
				
		Button btnOK = (Button) view.findViewById(R.id.btnOK);
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		
		if (mustToModifyPwd) {
			dlg.setCancelable(false);
			btnCancel.setVisibility(View.GONE);
		}
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldPassword = edtOldPassword.getText().toString();
				String newPassword = edtNewPassword.getText().toString();
				String confirmPassword = edtConfirmPassword.getText()
						.toString();
				if (oldPassword.length() == 0 || newPassword.length() == 0
						|| confirmPassword.length() == 0) {
					Toast.makeText(
							SetUserActivity.this,
							SetUserActivity.this
									.getText(
											R.string.tips_all_field_can_not_empty)
									.toString(), Toast.LENGTH_LONG).show();
				} else if (!newPassword.equals(confirmPassword)) {
					Toast.makeText(
							SetUserActivity.this,
							SetUserActivity.this.getText(
									R.string.tips_new_passwords_do_not_match)
									.toString(), Toast.LENGTH_LONG).show();
				} else if (newPassword.equals(oldPassword)) {
					Toast.makeText(
							SetUserActivity.this,
							SetUserActivity.this.getText(
									R.string.tips_old_new_password_same)
									.toString(), Toast.LENGTH_LONG).show();
				}else if(newPassword.length() > 12 || newPassword.length() < 6){
					Toast.makeText(
							SetUserActivity.this,
							SetUserActivity.this.getString(
									R.string.modify_pwd_pwdstring_format_error)
									, Toast.LENGTH_LONG).show();					
				} else if(!CheckPwdFormat.isUserPwdLegal(newPassword)){
					Toast.makeText(
							SetUserActivity.this,
							SetUserActivity.this.getString(
									R.string.modify_pwd_pwdstring_format_error)
									, Toast.LENGTH_LONG).show();
				} else {
					// The listener is registered before the request is sent, so the server reply
					// has a receiver.
					CameraClient.shareCameraClient()
					.addServerResultListener(new CameraClient.ServerResultListener() {
						public void serverResult(String result,
								JSONArray jsonArray) {
							// This is the progress dialog opened by showDialog below.
							dialog.dismiss();
							if (result.equals("MODIFY_OK")) {// 已经修改
								showToast(SetUserActivity.this
										.getText(R.string.modify_user_password_ok)
										.toString());
								// Stores the new password for this user, then sends the user back
								// to the login screen.
								CameraClient.shareCameraClient().saveUserToDatabase(CameraClient.shareCameraClient().userNameString, newPassword);
								Intent intent = new Intent();
								intent.setClass(SetUserActivity.this,
										LoginActivity.class);
								startActivity(intent);
								SetUserActivity.this.finish();
							}else{
								
								if (result.equals("MODIFY_FAIL_WRONGPASSWORD")) {// 旧密码错误
									showToast(SetUserActivity.this
											.getText(R.string.tips_old_password_is_wrong)
											.toString());
								}else if(result.equals("MODIFY_FAIL_WRONGFORMAT")){//新密码格式不对
									showToast(SetUserActivity.this
										.getText(R.string.tips_new_passwords_contain_special)
										.toString());
								}
								
								// A forced change reopens the dialog after any non-OK result,
								// including one with no matching message.
								if (mustToModifyPwd) {
									modifyUserPassword(null);
								}
							}
						}
					});
					CameraClient.shareCameraClient().modifyUserPassword(CameraClient.shareCameraClient().userNameString, oldPassword, newPassword);
					// The input dialog closes before the progress dialog that waits for the server
					// appears.
					dlg.dismiss();
					showDialog(SetUserActivity.this
							.getText(R.string.modify));
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
	
	/**
	 * Dismisses any earlier progress dialog first, so the field refers only to the visible one.
	 */
	private void showDialog(CharSequence text) {
		dismissDialog();
		dialog = ProgressDialog.show(this, "", text, true, true);
	}
	
	private void dismissDialog() {
		// Exceptions from dismiss are swallowed, so a dialog whose window has already gone does
		// not crash the caller.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * TOAST 提示框
	 * @param toaststr
	 */
	private void showToast(String toaststr){
		// Uses the application context and centres the toast on screen.
		Toast toast = Toast.makeText(getApplicationContext(), toaststr, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * 进入意见反馈
	 * @param v
	 */
	public void openFeedback(View v){
		Intent intent=new Intent();
		intent.setClass(this, FeedbackActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 检查最新的Apk版本信息
	 */
    public void cheakNewVersion() {
		// Without a network nothing is started and the label keeps its layout text.
		if (AppUpdate.isNetworkAvailable(this)) {
			try {
				Thread appupdatesearchThread = new Thread(new Runnable() {
					public void run() {
						try {
							// The query asks the update host for files under the server name held
							// in app_updata_sever_name.
							searchResultString = AppUpdate
									.getUpdataVerJSON(HOST_URL+"/ajax.ashx?method=getfiles&Name="+ getString(R.string.app_updata_sever_name));
							Log.i("searchResultString", "searchResultString-->"
									+ searchResultString
									+ getString(R.string.app_updata_sever_name));
							if (searchResultString.length() != 0) {
								// Fields are copied only when decUpdataVerJSON reports a
								// successful parse.
								if (appUpdate.decUpdataVerJSON(searchResultString)) {
									newversionString = appUpdate
											.getUdversionString();

									// The server returns a path, which is appended to HOST_URL to
									// form the download address.
									newappsrcString = HOST_URL+appUpdate.getUdappsrcString();
									newflagString = appUpdate.getUdflagString();
									newdescriptionString = appUpdate
											.getUddescriptionString();
									// No message is sent unless both version strings are
									// non-empty.
									if (newversionString.length() != 0 && currentVersionString.length() != 0) {
										Message settextMessage = new Message();
										if (newversionString
												.equals(currentVersionString)) {
											settextMessage.what = 0;
											settextHandler
													.sendMessage(settextMessage);
										} else {
											settextMessage.what = 1;
											settextHandler
													.sendMessage(settextMessage);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				appupdatesearchThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Shows the current and new versions. Confirming starts the download; "later" only closes the
     * dialog.
     */
    public void showUpdataDialog(View view)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.app_update_current_version));
		sb.append(currentVersionString);
		sb.append("\n");
		sb.append(getString(R.string.app_update_found_newversion));
		sb.append(newversionString);
		sb.append("\n");
		sb.append(getString(R.string.app_update_sure_updata));
		Dialog dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.app_update_updata_app_title))
				.setMessage(sb.toString())

				.setPositiveButton(getString(R.string.app_update_to_updata),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Must run before downAppFile, because case 0 of
								// currentdownHandler shows and sizes downProgressDialog.
								showdownProgressDialog();
								appUpdate.downAppFile(newappsrcString,currentdownHandler,getString(R.string.app_name_apk));
							}


						})
				.setNegativeButton(getString(R.string.app_update_to_after),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								dialog.dismiss();

							}
						}).create();

		dialog.show();
	}
    
    /**
     * Receives download progress from AppUpdate: 0 means the file length is known, 1 means more
     * bytes have arrived, 2 means the download has finished.
     */
    public Handler currentdownHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (Thread.currentThread().isInterrupted())
			{
				return;
			}
			else
			{
				switch (msg.what)
				{
					case 0:
						downProgressDialog.show();
						// Progress is counted in KB with integer division. Example: 5,242,880
						// bytes gives a maximum of 5120, and a partial last KB is dropped.
						downProgressDialog.setMax((int) (appUpdate.getFilelength() / 1024));
						Log.i("currentdownHandler", "downloadprogressbar.setMax");
						break;
					case 1:
						Log.i("currentdownHandler", "downedlength==" + appUpdate.getDownedlength());
						downProgressDialog.setProgress(appUpdate.getDownedlength() / 1024);
						break;
					case 2:
						downProgressDialog.dismiss();
						haveDownload();
						Toast.makeText(getApplicationContext(),
								getString(R.string.app_update_download_ok),
								Toast.LENGTH_LONG).show();
						break;

				}
			}
		}
	};
	
	/**
	 * Posts the install prompt through handler. Confirming installs the file and finishes the
	 * activity; cancelling leaves the downloaded file in place.
	 */
	protected void haveDownload()
	{
		
		handler.post(new Runnable()
		{
			

			public void run()
			{
				Dialog installDialog = new AlertDialog.Builder(SetUserActivity.this)
						.setTitle(getString(R.string.app_update_download_ok))
						.setMessage(getString(R.string.app_update_sure_install))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										installNewApk();
										SetUserActivity.this.finish();
									}

								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
									}

								}).create();

				installDialog.show();
			}

		});
	}

	/**
	 * Reads the APK from the external storage root under the name in app_name_apk, the same name
	 * given to downAppFile. A file that fails the signature check is deleted and nothing is
	 * launched.
	 */
	protected void installNewApk()
	{
		File apkFile = new File(Environment
				.getExternalStorageDirectory(), getString(R.string.app_name_apk));
		if (!isSignedLikeThisApp(apkFile)) {
			apkFile.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns true only when the archive parses, has at least one signature, declares this app's
	 * package name and carries the same signatures. A lookup failure returns false.
	 */
	private boolean isSignedLikeThisApp(File apkFile)
	{
		PackageManager pm = getPackageManager();
		try {
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(
					apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures element by element, so the count and the order
			// must both match.
			return Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Only builds the dialog. currentdownHandler shows it when message 0 arrives.
	 */
	public void showdownProgressDialog()
	{

		downProgressDialog = new ProgressDialog(this);
		downProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downProgressDialog.setTitle(getString(R.string.app_update_have_downloading));
		downProgressDialog.setIcon(android.R.drawable.ic_menu_more);

		// The two numbers are the progress and maximum values, which are in KB.
		downProgressDialog.setProgressNumberFormat("%1d kb/%2d kb");
		downProgressDialog.setCancelable(false);
		downProgressDialog.setCanceledOnTouchOutside(false);
		downProgressDialog
				.setButton(
						getString(R.string.app_update_have_canceldownload),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Tells appUpdate to stop the download before the dialog closes.
								appUpdate.setFlagCancel(true);
								downProgressDialog.dismiss();
							}
						});

	}
	

}
