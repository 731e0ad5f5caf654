/*
 * Shows the cameras in cameraList as pages of a ViewPager, each page a GridView of rows x columns
 * cells, with one extra cell after the last camera that opens the add-camera screen. onResume
 * registers this activity as the IOTC listener of every camera and calls updatePager, which
 * rebuilds the grids, connects cameras that are not connected and starts video only for connected
 * cameras on currentPage. Session and frame callbacks post their view work to the UI thread and
 * find the camera's cell with getCameraView, which maps a list position to a page grid and a
 * visible child. Cell buttons carry their in-page position as a tag, and the click handlers add
 * currentPage * rows * columns to reach the camera. Camera event reports become status-bar
 * notifications, and two back presses within three seconds end the process.
 */
package com.mellalor.P2PHD;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.misc.objc.NSNotificationCenter;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each page's GridView feeds its touches to a GestureDetector for fling handling, and every camera
 * in cameraList reports session changes, frames and IO control messages through the
 * IRegisterIOTCListener callbacks below.
 */
public class VideoList extends FragmentActivity implements
		View.OnTouchListener, GestureDetector.OnGestureListener, IRegisterIOTCListener
{
	/**
	 * getRoundedCornerBitmap multiplies these two values and uses the product to decide whether to
	 * round frames and whether to shrink them first.
	 */
	static final int CPU_CORES_NUM = MyDeviceInfo.getCpuCoresNum();
	static final float CPU_FREQUENCE_NUM = MyDeviceInfo.getCpuFrequence();

	/**
	 * The list the grid shows and indexes into; onCreate points it at myCameraList, so after that
	 * both names refer to the same list and removals from myCameraList show up here.
	 */
	public static List<NSCamera> cameraList = new ArrayList<NSCamera>();
	public static List<NSCamera> myCameraList = new ArrayList<NSCamera>();
	public static List<NSCamera> publicCameraList = new ArrayList<NSCamera>();
	/**
	 * Synchronized because it is shared statically; deleteCamera reads it by the same index as
	 * cameraList, and the password dialog searches it by UID.
	 */
	public static List<DeviceInfo> DeviceList = Collections
			.synchronizedList(new ArrayList<DeviceInfo>());

	/**
	 * rows * columns is the cell count of one page (6 here), and every page and index calculation
	 * in this class divides or multiplies by it.
	 */
	private int rows = 3;
	private int columns = 2;

	private List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
	/**
	 * One GridView per page, in page order, rebuilt from scratch by updatePager and read by
	 * getCameraView and setEditModelShow.
	 */
	private List<GridView> gridViews = new ArrayList<GridView>();
	GridViewPagerAdapter pageradapter;

	private int PageCount;
	/**
	 * Static, so the selected page survives the activity being recreated; updatePager steps it
	 * back when the page no longer exists.
	 */
	static int currentPage = 0;

	private ImageView imgCur;
	private LinearLayout layoutBottom;

	/**
	 * When true, every camera cell shows its delete button; changeEditModel flips it.
	 */
	private Boolean isEdit;
	/**
	 * Set true when leaving for a single camera or the add screen so onPause only unregisters
	 * listeners; updatePager, run from onResume, sets it back to false.
	 */
	private Boolean isFullVideo;
	/**
	 * When 1, setEditModelShow hides the add cell and every camera's settings button; onCreate
	 * sets it to 0.
	 */
	static int CAMERA_OWN;

	/**
	 * Request codes checked by onActivityResult to retitle the screen; the add flow is started
	 * with CAMERA_ADD_REQUEST_CODE.
	 */
	static final int MY_CAMERA_REQUEST_CODE = 0;
	static final int PUBLIC_CAMERA_REQUEST_CODE = 1;
	static final int CAMERA_ADD_REQUEST_CODE = 2;
	float ROUND_CORNER_BITMAP = 20f;

	/**
	 * Holds the DeviceInfo whose UID matched the camera in the wrong-password dialog, so its
	 * stored password can be updated.
	 */
	private DeviceInfo mDevice = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Plays the menu list fade animations as this activity comes in.
		overridePendingTransition(R.anim.menlistfadein, R.anim.menlistfadeout);
		setContentView(R.layout.video_list);

		System.out.println("onCreate " + currentPage);

		isEdit = false;
		layoutBottom = (LinearLayout) findViewById(R.id.layout_scr_bottom);
		// This activity is the gesture listener, and onTouch passes each grid touch into this
		// detector.
		mGestureDetector = new GestureDetector(this);

		Button btn2 = (Button) findViewById(R.id.btnEdit);
		btn2.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeEditModel();
			}
		});

		TextView navigationTextView = (TextView) findViewById(R.id.navigationTextView);
		navigationTextView.setText(getText(R.string.my_camera));

		Button editButton = (Button) findViewById(R.id.btnEdit);
		editButton.setVisibility(View.VISIBLE);

		// Each launch starts out showing the user's own cameras rather than public ones.
		CAMERA_OWN = 0;
		Camera.init();
		// Stops video on whatever list cameraList held before it is swapped, so no camera keeps
		// streaming without a visible cell.
		for (NSCamera camera : cameraList)
		{
			camera.stopVideo();
		}
		cameraList = myCameraList;

		int sizecamera = cameraList.size();
		// The ongoing notification text depends on the count: with no cameras it says the app is
		// running, otherwise it gives the number of cameras.
		if (sizecamera == 0)
		{
			startOnGoingNotification(String.format(getText(R.string.ntfAppRunning).toString(),
				getText(R.string.app_name).toString()));
		}
		else
		{
			startOnGoingNotification(String.format(getText(R.string.ntfCameraRunning).toString(),
				sizecamera));
		}

		L.i("oncreate+++", ">>>>>>再一次oncreate");
		// A launch extra isUseDefaultPassword set to true makes the dialog below prompt for a new
		// password.
		Bundle bundle = this.getIntent().getExtras();
		modifyPasswordHint(bundle);

		checkPermissionAll();
	}

	/**
	 * Gathers only the permissions not yet granted among storage write, audio recording, camera
	 * and coarse location, and asks for all of them in one request; nothing is requested when all
	 * four are already held.
	 */
	public void checkPermissionAll() {
		List<String> requestPermission = new ArrayList<>();
		if (!checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
			requestPermission.add(Manifest.permission.RECORD_AUDIO);
		}
		if (!checkPermission(this, Manifest.permission.CAMERA)) {
			requestPermission.add(Manifest.permission.CAMERA);
		}
		if (!checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			requestPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (requestPermission.size() > 0 ) {
			String[] permissionArray = new String[requestPermission.size()];
			for (int i =0; i<requestPermission.size(); i ++) {
				permissionArray[i] = requestPermission.get(i);
			}
			ActivityCompat.requestPermissions(this, permissionArray, 0);
		}
	}

	/**
	 * True only for PERMISSION_GRANTED; PermissionChecker also reports a denied app operation,
	 * which counts as not granted here.
	 */
	public boolean checkPermission(Context context, String permission) {
		if (PermissionChecker.checkSelfPermission(context, permission)
				== PermissionChecker.PERMISSION_GRANTED)
		{
			return true;
		}

		return false;
	}

	/**
	 * Does nothing for a null bundle or when the flag is absent or false, since Bundle.getBoolean
	 * defaults to false.
	 */
	private void modifyPasswordHint(final Bundle bundle)
	{
		if (bundle != null)
		{
			Boolean isUseDefaultPassword = bundle
					.getBoolean("isUseDefaultPassword");

			if (isUseDefaultPassword)
			{
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dlgBuilder
						.setMessage(getText(R.string.modify_pwd_pwdstring_tips)
								+ "\nUID:" + bundle.getString("dev_uid"));
				// The dialog cannot be dismissed with back and offers only the modify button, so
				// the user must go to the settings screen.
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton(getText(R.string.modify),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								// Video for every camera is stopped before the settings screen
								// opens, and the same bundle, with the UID, is passed on.
								stopAllVideoNoIndex(-1);

								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(VideoList.this,
										AdvancedSettingActivity.class);
								startActivity(intent);
							}
						});
				dlgBuilder.show();
			}
		}
	}

	/**
	 * Stops video for every camera except the one at index and shows the spinner on each of their
	 * laid-out cells; passing -1 matches no position, so every camera is stopped.
	 */
	protected void stopAllVideoNoIndex(int index)
	{
		for (int i = 0; i < cameraList.size(); i++)
		{
			if (index != i)
			{
				NSCamera camera = cameraList.get(i);
				camera.stopVideo();
				View cameraView = this.getCameraView(camera);
				if (cameraView != null)
				{
					ProgressBar progressBar = (ProgressBar) ((ViewGroup) cameraView)
							.getChildAt(PROGRESS_BAR_INDEX);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public View getCameraView(NSCamera camera)
	{
		View cameraView = null;
		// A camera missing from the list gives -1, which maps to grid 0 and a negative child
		// index, so getChildAt returns null.
		int index = cameraList.indexOf(camera);

		// Maps a list index to a page grid and a cell on it. Index 7 with 3 x 2 cells is grid 1,
		// cell 1, whose child index counts from the grid's first visible cell. The result is null
		// when that cell has no laid-out child.
		if (gridViews.size() >= index / (rows * columns))
		{
			GridView gridView = gridViews.get(index / (rows * columns));
			if (gridView.getCount() >= index % (rows * columns))
			{
				// Subtracting the first visible position is needed because a GridView holds
				// children only for the cells currently laid out, not for every adapter position.
				cameraView = gridView.getChildAt(index
						% (rows * columns) - gridView.getFirstVisiblePosition());
			}
		}

		return cameraView;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Leaving for the full view keeps the chosen camera running, since openFullVideo did not
		// stop it, and only stops this activity receiving its callbacks; any other pause stops
		// every camera's video.
		if (isFullVideo == false)
		{
			stopAllVideoNoIndex(-1);
		}
		else
		{
			for (NSCamera camera : cameraList)
			{
				camera.unregisterIOTCListener(this);
			}
		}

		// Removes this activity as an observer from the shared notification center.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A paused grid still takes the cameras' events; a destroyed one takes nothing.
		for (NSCamera camera : cameraList)
		{
			camera.unregisterIOTCListener(this);
		}
	}

	/**
	 * The button label names the next action: it reads Done while editing and Edit otherwise.
	 */
	private void changeEditModel()
	{
		Button button = (Button) findViewById(R.id.btnEdit);
		if (isEdit == true)
		{
			button.setText(R.string.Edit);
		}
		else
		{
			button.setText(R.string.Done);
		}
		isEdit = !isEdit;

		// Reapplies delete-button visibility to every laid-out cell after the flag flips.
		setEditModelShow();
	}

	/**
	 * Child positions inside a cell view; every cell lookup in this class casts getChildAt at
	 * these positions, so they must match the order of children in the video_item layout.
	 */
	static final int BACKGROUD_IMAGEVIEW_INDEX = 1;
	static final int VIDEO_IMAGEVIEW_INDEX = 2;
	static final int DELETE_BUTTON_INDEX = 3;
	static final int CAMERA_NAME_TEXTVIEW_INDEX = 4;
	static final int PROGRESS_BAR_INDEX = 5;
	static final int SET_BUTTON_INDEX = 6;
	static final int ADD_IMAGEVIEW_INDEX = 7;

	/**
	 * Turns a cell into the add cell: no spinner, placeholder background, the plus image visible
	 * and the settings button hidden.
	 */
	private void setAddButton(View cameraView)
	{
		ProgressBar progressBar = (ProgressBar) ((ViewGroup) cameraView)
				.getChildAt(PROGRESS_BAR_INDEX);
		progressBar.setVisibility(View.INVISIBLE);

		ImageView backgroudImageView = (ImageView) ((ViewGroup) cameraView)
				.getChildAt(BACKGROUD_IMAGEVIEW_INDEX);
		backgroudImageView.setBackgroundResource(R.drawable.video_backgroud);

		ImageView addImageView = (ImageView) ((ViewGroup) cameraView)
				.getChildAt(ADD_IMAGEVIEW_INDEX);
		addImageView.setVisibility(View.VISIBLE);

		Button setButton = (Button) ((ViewGroup) cameraView)
				.getChildAt(SET_BUTTON_INDEX);
		setButton.setVisibility(View.INVISIBLE);
	}

	private void setCameraPermission(View cameraView, int cameraIndex)
	{
		// A position past the end of the list, such as the add cell, is left untouched.
		if (cameraIndex < cameraList.size())
		{
			NSCamera camera = cameraList.get(cameraIndex);
			ViewGroup vv = (ViewGroup) cameraView;

			TextView nameTextView = (TextView) vv
					.getChildAt(CAMERA_NAME_TEXTVIEW_INDEX);
			nameTextView.setText(camera.name);

			// A camera shared from another user gets an owner suffix on its label and no settings
			// button, and the check ends there.
			if (camera.shareFrom != null && camera.shareFrom.length() != 0)
			{
				if (camera.shareFrom.equals(CameraClient.shareCameraClient()
						.userNameString) == false)
				{
					nameTextView.setText(camera.name + " "
							+ getText(R.string.from) + " " + camera.shareFrom);
					L.i("=TAG=", "sharecamera");
					Button setButton = (Button) vv
							.getChildAt(SET_BUTTON_INDEX);
					setButton.setVisibility(View.INVISIBLE);
					return;
				}
			}
			// MJPEG cameras also get no settings button.
			if (camera.cameraModel == NSCamera.CAMERA_MODEL.CAMERA_MODEL_MJPEG)
			{
				Button setButton = (Button) vv.getChildAt(SET_BUTTON_INDEX);
				setButton.setVisibility(View.INVISIBLE);
				return;
			}
		}
	}

	/**
	 * Restyles every laid-out cell on every page and runs each time a grid adds or removes a child
	 * view, so cells recycled while scrolling get the right buttons again.
	 */
	private void setEditModelShow()
	{

		for (int j = 0; j < gridViews.size(); j++)
		{
			GridView gridView = gridViews.get(j);
			// 遍历所有子视图
			for (int i = 0; i < gridView.getCount(); i++)
			{
				// Cells not currently laid out give null and are skipped; they are styled when
				// their view is added.
				View cameraView = gridView.getChildAt(i - gridView.getFirstVisiblePosition());
				if (cameraView != null)
				{
					Button deleteButton = (Button) ((ViewGroup) cameraView)
							.getChildAt(DELETE_BUTTON_INDEX);
					// 判断是否已到最后一条，是就显示增加按钮，否则显示删除按钮
					if ((j + 1) == gridViews.size()
							&& (i + 1) == gridView.getCount())
					{
						// Only the final cell of the final page is the add cell, because
						// updatePager puts it right after the last camera.
						deleteButton.setVisibility(View.INVISIBLE);
						setAddButton(cameraView);
						if (CAMERA_OWN == 1)
						{
							cameraView.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						// Page j starts at camera j * rows * columns, so cell 2 on page 1 is
						// camera 8.
						setCameraPermission(cameraView, (rows * j * columns) + i);
						if (isEdit)
						{
							deleteButton.setVisibility(View.VISIBLE);
						}
						else
						{
							deleteButton.setVisibility(View.INVISIBLE);
						}
						if (CAMERA_OWN == 1)
						{
							Button setButton = (Button) ((ViewGroup) cameraView)
									.getChildAt(SET_BUTTON_INDEX);
							setButton.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the page indicator row with one image per page, showing the online image only for
	 * the selected page.
	 */
	public void setCurPage(int page)
	{
		layoutBottom.removeAllViews();

		System.out.println("PageCount " + PageCount);

		// one extra cell for the add button
		int grid_item_num = cameraList.size() + 1;

		// Pages round up over cameras plus the add cell: 5 cameras make 6 cells and 1 page, while
		// 6 cameras make 7 cells and 2 pages.
		PageCount = (grid_item_num % (rows * columns) == 0) ? (grid_item_num / (rows * columns))
				: (grid_item_num / (rows * columns) + 1);

		for (int i = 0; i < PageCount; ++i)
		{
			imgCur = new ImageView(VideoList.this);
			imgCur.setImageResource(R.drawable.offline);
			imgCur.setPadding(8, 5, 8, 5);
			// The indicator's id is its page index, so only the image for that page shows the
			// online icon.
			imgCur.setId(i);
			if (imgCur.getId() == page)
				imgCur.setImageResource(R.drawable.online);
			layoutBottom.addView(imgCur);
		}
	}

	/**
	 * Installs the page-change handler on the pager; only onPageSelected does any work.
	 */
	private void setOnPageChange(ViewPager viewPager)
	{
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				// Every camera's video is stopped and its spinner shown before the new page
				// starts, so only one page streams at a time.
				for (int i = 0; i < cameraList.size(); i++)
				{
					NSCamera camera = cameraList.get(i);
					camera.stopVideo();
					View cameraView = getCameraView(camera);
					if (cameraView != null)
					{
						ProgressBar progressBar = (ProgressBar) ((ViewGroup) cameraView)
								.getChildAt(PROGRESS_BAR_INDEX);
						progressBar.setVisibility(View.VISIBLE);
					}
				}

				currentPage = position;

				setCurPage(currentPage);
				// Page 1 covers cameras 6 to 11, cut short at the end of the list; unconnected
				// cameras are connected and connected ones start video.
				for (int i = currentPage * rows * columns; i < (currentPage + 1)
						* rows * columns && cameraList.size() > i; i++)
				{
					NSCamera camera = cameraList.get(i);
					// 2: connected
					if (camera.connect_state != 2)
					{
						camera.start();
					}
					else
					{
						camera.startVideo();
					}
				}

				System.out.println("onPageSelected " + position);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	/**
	 * Stops all video and opens the settings screen for this camera with the default-password flag
	 * set, so the screen starts out as a password change.
	 */
	public void toModifyCameraPassword(NSCamera camera)
	{
		stopAllVideoNoIndex(-1);

		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", camera.uid);
		bundle.putBoolean("isUseDefaultPassword", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(VideoList.this, AdvancedSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Each grid gets its own adapter over the cell maps for that page, the shared touch listener
	 * for flings and a hierarchy listener that restyles cells whenever a child view is added or
	 * removed.
	 */
	private void setGridView(GridView gridView, List<Map<String, Object>> cells)
	{
		gridView.setNumColumns(columns);
		gridView.setHorizontalSpacing(15);
		gridView.setVerticalSpacing(60);
		gridView.setPadding(20, 25, 20, 0);

		VideoViewAdapter simpleAdpt = new VideoViewAdapter(this, cells,
				R.layout.video_item, new String[]
				{ "monitor", "cameraName" }, new int[]
				{ R.id.monitor, R.id.cameraNameTextView });
		gridView.setAdapter(simpleAdpt);
		gridView.setOnTouchListener(this);

		gridView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewRemoved(View parent, View child)
			{
				setEditModelShow();
			}

			@Override
			public void onChildViewAdded(View parent, View child)
			{
				setEditModelShow();
			}
		});
	}

	/**
	 * Rebuilds every page from cameraList; it clears the old grids and notifies the old adapter so
	 * the pager drops its pages before the new adapter is attached.
	 */
	protected void updatePager()
	{
		isFullVideo = false;
		gridViews.clear();
		if (pageradapter != null)
			pageradapter.notifyDataSetChanged();

		GridView gridView = null;
		List<Map<String, Object>> cells = null;
		Map<String, Object> cell;

		setCurPage(currentPage);
		// One cell per camera plus the add cell; with 7 cameras the 8 cells make grid 0 for
		// cameras 0 to 5 and grid 1 for camera 6 and the add cell.
		int camera_list_count = cameraList.size() + 1;
		for (int no_in_page = 0; no_in_page < camera_list_count; no_in_page++)
		{
			// A new grid and cell list start at every multiple of rows * columns, and later cells
			// go into the most recent one.
			if (no_in_page % (rows * columns) == 0)
			{
				cells = new ArrayList<Map<String, Object>>();
				gridView = new GridView(this);
				setGridView(gridView, cells);
				gridViews.add(gridView);
			}
			cell = new HashMap<String, Object>();
			// the last cell stays empty for the add button
			if (no_in_page == cameraList.size())
			{
			}
			else
			{
				NSCamera camera = cameraList.get(no_in_page);
				// Every unconnected camera is connected, whatever its page, but video starts only
				// for connected cameras on currentPage; cameras that connect later are handled by
				// receiveSessionInfo.
				if (camera.connect_state != 2)
				{
					camera.start();
				}
				else
				{
					if (no_in_page >= currentPage * rows * columns
							&& no_in_page < (currentPage + 1) * rows * columns)
					{
						camera.startVideo();
					}
				}

				// The adapter binds cameraName to the cell label, and object keeps the camera for
				// the cell.
				cell.put("cameraName", camera.name);
				cell.put("object", camera);
			}
			cells.add(cell);
		}

		if (gridView != null)
		{
			pageradapter = new GridViewPagerAdapter(gridViews);
			ViewPager viewpager = (ViewPager) findViewById(R.id.gridViewPager);
			viewpager.setAdapter(pageradapter);
			// After a delete shrinks the list, the current page may be gone: with 12 cameras there
			// are 3 pages, and deleting one leaves 2, so page 2 becomes page 1.
			if (currentPage != 0 && currentPage >= gridViews.size())
			{
				currentPage--;
			}
			viewpager.setCurrentItem(currentPage); // 跳到当前item

			setOnPageChange(viewpager);

			((SimpleAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		// Listeners are registered before updatePager so the session callbacks set off by its
		// start calls reach this activity.
		super.onResume();

		Iterator<NSCamera> iterator = cameraList.iterator();
	    while (iterator.hasNext()){
			NSCamera camera = iterator.next();
			camera.registerIOTCListener(this);
		}
		updatePager();
	}

	/**
	 * On any focus change, hides the spinner on every laid-out cell whose camera is connected.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Iterator<NSCamera> iterator = cameraList.iterator();
		while (iterator.hasNext()){
			NSCamera camera = iterator.next();
			ViewGroup vv = (ViewGroup) getCameraView(camera);
			if (vv != null)
			{
				if (camera.connect_state == 2)
				{
					ProgressBar progressBar = (ProgressBar) vv
							.getChildAt(PROGRESS_BAR_INDEX);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Scales both sides by half with fewer than 3 cameras and by a quarter otherwise, so a 640 x
	 * 480 frame becomes 320 x 240 or 160 x 120.
	 */
	private static Bitmap small(Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		if (cameraList.size() < 3)
		{
			matrix.postScale(0.5f, 0.5f); // 长和宽放大缩小的比例
		}
		else
		{
			matrix.postScale(0.25f, 0.25f); // 长和宽放大缩小的比例
		}

		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}

	/**
	 * With a product of 2 or less the frame is returned as it is, with no rounding; up to 3 it is
	 * shrunk first, and above 3 it is rounded at full size.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx)
	{
		if (CPU_CORES_NUM * CPU_FREQUENCE_NUM <= 2)
		{
			return bitmap;
		}
		else if (CPU_CORES_NUM * CPU_FREQUENCE_NUM <= 3)
		{
			bitmap = small(bitmap);
		}

		Bitmap output;
		try
		{
			output = Bitmap
					.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							Bitmap.Config.ARGB_8888);// 用 Bitmap.Config.ARGB_8888参数来构建位图对象
		}
		catch (OutOfMemoryError e)
		{
			// When no output bitmap can be allocated, a collection is requested and null is
			// returned, so callers must handle a missing frame.
			System.gc();
			return null;
		}
		Canvas canvas = new Canvas(output);// 用构建的Bitmap初始化画布类

		final int color = 0xff424242;
		final Paint paint = new Paint(); // 画笔
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent so the corners outside the rounded rectangle
		// stay empty.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the frame's pixels only where the rounded rectangle was drawn, so its
		// colour does not matter, only its coverage.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Fling thresholds: the finger must travel more than 50 pixels sideways, and any nonzero
	 * horizontal speed is enough.
	 */
	public static class SnsConstant
	{
		private static final int FLING_MIN_DISTANCE = 50;
		private static final int FLING_MIN_VELOCITY = 0;

		public static int getFlingMinDistance()
		{
			return FLING_MIN_DISTANCE;
		}

		public static int getFlingMinVelocity()
		{
			return FLING_MIN_VELOCITY;
		}

	}

	/**
	 * Returning false from these callbacks leaves the grid's own handling of the touch in place.
	 */
	public boolean onDown(MotionEvent event)
	{
		return false;
	}

	public void onLongPress(MotionEvent event)
	{
		System.out.println("onLongPress");
	}

	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent event)
	{
	}

	public boolean onSingleTapUp(MotionEvent event)
	{
		return false;
	}

	/**
	 * A left fling moves to the next page only if that page starts with a camera: with 6 cameras
	 * on page 0, 1 * 6 < 6 fails, so the page holding only the add cell cannot be reached this
	 * way.
	 */
	public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX,
			float velocityY)
	{
		final int FLING_MIN_DISTANCE = SnsConstant.getFlingMinDistance();
		final int FLING_MIN_VELOCITY = SnsConstant.getFlingMinVelocity();
		// A drag that the grid took over from a cell comes without its down event.
		if (me1 == null)
			return false;
		// 向左滑动
		if (me1.getX() - me2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY)
		{
			if ((currentPage + 1) * rows * columns < cameraList.size())
			{
				currentPage++;
				// Calling the pause and resume handlers directly stops the cameras and rebuilds
				// the pager on the new page.
				onPause();
				onResume();
			}
		}
		else if (me2.getX() - me1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY)
		{
			// 向右滑动
			if (currentPage > 0)
			{
				currentPage--;
				onPause();
				onResume();
			}
		}
		return false;
	}

	GestureDetector mGestureDetector;

	/**
	 * The detector's result goes back to the grid, and since the callbacks here return false, the
	 * grid normally keeps handling the same touch.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		return this.mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Clears the notification, finishes and kills the whole process, so nothing in it, camera
	 * sessions included, outlives the activity.
	 */
	private void quit()
	{
		stopOnGoingNotification();
		System.out.println("kill process");
		finish();
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	/**
	 * Back presses left before quitting; each press that does not quit schedules a reset to 2
	 * after 3 seconds, so presses at 0 s and 2 s quit, while a second press at 4 s only counts
	 * down again.
	 */
	int press_exit_num = 2;

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isHandled = true;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
				// 菜单键
				break;
			case KeyEvent.KEYCODE_BACK:
			{
				// 返回键
				press_exit_num--;
				Toast.makeText(this, R.string.press_again_to_exit,
					Toast.LENGTH_LONG).show();
				// Reaching zero quits at once; otherwise a daemon timer restores the count on the
				// UI thread, where the key handler also changes it.
				if (press_exit_num == 0)
				{
					quit();
				}
				else
				{
					TimerTask task = new TimerTask()
					{

						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									press_exit_num = 2;
								}
							});
						}
					};
					Timer timer = new Timer(true);
					timer.schedule(task, 3000);
				}
				break;
			}
			default:
			{
				// 默认按键处理方式
				isHandled = super.onKeyDown(keyCode, event);
				break;
			}
		}

		return isHandled;
	}

	/**
	 * Adds an Exit item that quits the process and a login item whose intent opens LoginActivity.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuItem item = menu.add(0, 0, 0, this.getResources().getString(
				R.string.exit));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				quit();

				return true;
			}
		});
		menu.add(0, 1, 0, R.string.login_button).setIntent(new Intent(this, LoginActivity.class));

		return true;
	}

	/**
	 * May be called off the UI thread, so all view changes are posted with runOnUiThread.
	 */
	@Override
	public void receiveSessionInfo(final NSCamera camera, int resultCode)
	{
		L.i(this.getClass().getSimpleName(), "connect state " + camera.uid + " "
			+ resultCode);

		if (camera.connect_state == 2)
		{
			// A connected camera off the current page gets neither video nor any change to its
			// cell.
			int index = cameraList.indexOf(camera);
			if (index >= currentPage * rows * columns
					&& index < (currentPage + 1) * rows * columns)
			{
				// Video starts directly from the callback; only the cell update is posted.
				camera.startVideo();

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						View cameraView = VideoList.this.getCameraView(camera);
						if (cameraView != null)
						{
							ProgressBar progressBar = (ProgressBar) ((ViewGroup) cameraView)
									.getChildAt(PROGRESS_BAR_INDEX);
							progressBar.setVisibility(View.INVISIBLE);

							Button setButton = (Button) ((ViewGroup) cameraView)
									.getChildAt(SET_BUTTON_INDEX);
							setButton.setBackgroundResource(R.drawable.setting);

							// For H264 cameras not shared from another user, a password failing
							// CheckPwdFormat is treated as the default one and brings up the
							// change prompt.
							if (camera.cameraModel == NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264)
							{
								if (camera.shareFrom != null
										&& camera.shareFrom.length() != 0)
								{
									if (camera.shareFrom.equals(CameraClient
											.shareCameraClient()
											.userNameString) == false)
									{
										return;
									}
								}

								String pwdString = camera.pwd;
								boolean isUseDefaultPassword = !CheckPwdFormat
										.isUserPwdLegal(pwdString);
								if (isUseDefaultPassword)
								{
									Bundle mBundle = new Bundle();
									mBundle.putBoolean(
											"isUseDefaultPassword",
											isUseDefaultPassword);
									mBundle.putString("dev_uid", camera.uid);
									modifyPasswordHint(mBundle);
								}
							}
						}
					}
				});
			}
		}
		else
		{
			// Any state other than connected shows the spinner again and switches the settings
			// icon to its disabled image.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					View cameraView = VideoList.this.getCameraView(camera);
					if (cameraView != null)
					{
						ProgressBar progressBar = (ProgressBar) ((ViewGroup) cameraView)
								.getChildAt(PROGRESS_BAR_INDEX);
						progressBar.setVisibility(View.VISIBLE);

						Button setButton = (Button) ((ViewGroup) cameraView)
								.getChildAt(SET_BUTTON_INDEX);
						setButton.setBackgroundResource(R.drawable.setting_noenable);
					}
				}
			});
		}

		// 5: wrong password
		if (resultCode == 5)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					showPasswordWrongHint(camera);
				}
			});
		}
	}

	/**
	 * Channel results and frame statistics are not used by the grid.
	 */
	@Override
	public void receiveChannelInfo(NSCamera camera, int avChannel, int resultCode)
	{
	}

	/**
	 * Each decoded frame is posted to its camera's cell, and the spinner is hidden; frames for
	 * cameras whose cell is not laid out are dropped.
	 */
	@Override
	public void receiveFrameData(final NSCamera camera, int avChannel, final Bitmap bmp)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				ViewGroup vv = (ViewGroup) VideoList.this.getCameraView(camera);
				if (vv != null)
				{
					ProgressBar progressBar = (ProgressBar) vv
							.getChildAt(PROGRESS_BAR_INDEX);
					progressBar.setVisibility(View.INVISIBLE);

					ImageView videoImageView = (ImageView) vv
							.getChildAt(VIDEO_IMAGEVIEW_INDEX);
					videoImageView.setImageBitmap(bmp);
				}
			}
		});
	}

	@Override
	public void receiveFrameInfo(NSCamera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
	{
	}

	/**
	 * Only event reports are handled; every other message type is ignored.
	 */
	@Override
	public void receiveIOCtrlData(NSCamera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data)
	{
		switch (avIOCtrlMsgType)
		{
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT:
			{
				// The report holds an 8-byte time structure at the start, then little-endian ints
				// for the channel at offset 12 and the event type at offset 16, so data must be at
				// least 20 bytes.
				byte[] t = new byte[8];
				System.arraycopy(data, 0, t, 0, 8);
				AVIOCTRLDEFs.STimeDay evtTime = new AVIOCTRLDEFs.STimeDay(t);
				int camChannel = Packet.byteArrayToInt_Little(data, 12);
				int evtType = Packet.byteArrayToInt_Little(data, 16);

				// skip motion pass (4) and io alarm pass (6) events
				if (evtType != 4
						&& evtType != 6)
				{
					showNotification(camera, camChannel, evtType,
							evtTime.getTimeInMillis());
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Prompts for a new password for a camera that rejected the stored one; OK saves it and
	 * reconnects, Cancel only closes.
	 */
	public void showPasswordWrongHint(final NSCamera camera)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.HoloAlertDialog));
		final AlertDialog dlg = builder.create();
		dlg.setTitle(camera.name + "(" + camera.uid + ")"
				+ getText(R.string.camera_password_wrong));
		dlg.setIcon(android.R.drawable.ic_menu_save);

		View view = dlg.getLayoutInflater().inflate(
				R.layout.password_error_hint, null);
		dlg.setView(view);

		final EditText passwordEditText = (EditText) view
				.findViewById(R.id.cameraPasswordEditText);
		Button btnOK = (Button) view.findViewById(R.id.btnOK);
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				dlg.dismiss();

				String newPassword = passwordEditText.getText().toString();
				// Device records are matched to the camera by UID, ignoring case.
				for (DeviceInfo dev : DeviceList)
				{
					if (camera.uid.equalsIgnoreCase(dev.UID))
					{
						mDevice = dev;
						break;
					}
				}

				// The new password goes to the camera, to the in-memory device record and to the
				// database, so later launches use it too.
				camera.pwd = newPassword;
				DatabaseManager manager = new DatabaseManager(VideoList.this);
				mDevice.View_Password = newPassword;
				manager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID,
						mDevice.NickName, "", "", "admin",
						mDevice.View_Password, mDevice.EventNotification, 0, 0);

				camera.pwd = newPassword;
				// Stopping and starting again makes the camera log in with the new password, then
				// video is requested again.
				camera.stop();
				camera.start();
				camera.startVideo();
			}
		});

		btnCancel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});

		// Showing can throw when the activity's window is no longer valid; such failures are
		// ignored and no dialog appears.
		try
		{
			dlg.show();
		}
		catch (Exception e)
		{
		}
	}

	public void openSettingView(View view)
	{
		// The tag holds the in-page position as text, so it must parse as an int.
		int flag_id = Integer.parseInt(view.getTag().toString());
		// The tag holds the cell's position within its page, so tag 2 on page 1 is camera 8.
		int index = flag_id + currentPage * rows * columns;
		Bundle bundle = new Bundle();
		if (index < cameraList.size())
		{
			NSCamera camera = cameraList.get(index);
			// Settings open only for connected cameras, and only for the MJPEG or H264 model;
			// anything else does nothing.
			if (camera.connect_state == 2)
			{
				// MJPEG cameras go to their own settings screen, keyed by the ddns value rather
				// than the UID.
				if (camera.cameraModel == NSCamera.CAMERA_MODEL.CAMERA_MODEL_MJPEG)
				{
					stopAllVideoNoIndex(-1);
					bundle.putString("camera_model", "CAMERA_MODEL_MJPEG");
					bundle.putString("dev_uid", camera.ddns);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(VideoList.this,
							AdvancedSettingActivityMj.class);
					startActivity(intent);
				}
				else if (camera.cameraModel == NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264)
				{
					// H264 cameras get the UID with the default-password flag false, so the screen
					// opens normally.
					stopAllVideoNoIndex(-1);
					bundle.putString("dev_uid", camera.uid);
					bundle.putBoolean("isUseDefaultPassword", false);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(VideoList.this,
							AdvancedSettingActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Asks for confirmation, then removes the camera at the tapped cell from the database, both
	 * lists and the grid.
	 */
	public void deleteCamera(View view)
	{
		int flag_id = Integer.parseInt(view.getTag().toString());
		int index = currentPage * rows * columns + flag_id;
		// The add cell, or any position past the list, is logged and ignored.
		if (index >= cameraList.size())
		{
			L.e(this.getClass().getSimpleName(),
				"deleteCamera fail index error");
			return;
		}
		final NSCamera camera = cameraList.get(index);
		// DeviceList is read by the same index, so it must be in the same order as cameraList.
		final DeviceInfo selectedDevice = DeviceList.get(index);

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoList.this);
		dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dlgBuilder.setTitle(getText(R.string.tips_warning));
		dlgBuilder
				.setMessage("UID:" + camera.uid + "\n"
						+ getText(R.string.tips_remove_camera_confirm));
		dlgBuilder.setPositiveButton(getText(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DatabaseManager manager = new DatabaseManager(
								VideoList.this);

						// Removal from the database is by UID, then video and the connection are
						// stopped before the camera leaves the lists.
						manager.removeDeviceByUID(camera.uid);
						camera.stopVideo();
						camera.stop();
						// myCameraList is the list cameraList refers to after onCreate, so
						// updatePager then rebuilds without this camera.
						myCameraList.remove(camera);
						DeviceList.remove(selectedDevice);
						updatePager();
					}
				});
		dlgBuilder.setNegativeButton(getText(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		dlgBuilder.show();
	}

	/**
	 * Opens the tapped cell: a camera opens its live view, and the add cell opens camera search.
	 */
	public void openFullVideo(View view)
	{
		int flag_id = Integer.parseInt(view.getTag().toString());
		int index = flag_id + currentPage * rows * columns;

		// Every other camera is stopped while the chosen one keeps running into the live view.
		stopAllVideoNoIndex(index);
		// Makes the next onPause only unregister listeners instead of stopping video.
		isFullVideo = true;
		Bundle bundle = new Bundle();
		if (index >= cameraList.size())
		{
			// The add cell opens the search screen and finishes this activity.
			Intent intent = new Intent(this, SearchCameraActivity.class);
			// 等待activity的返回。
			this.startActivityForResult(intent, CAMERA_ADD_REQUEST_CODE);
			finish();
		}
		else
		{
			// The live view gets the camera's UID, database id, name, account, password and
			// channel 0.
			NSCamera camera = cameraList.get(index);
			bundle.putString("dev_uid", camera.uid);
			bundle.putString("dev_uuid", camera.databaseId);
			bundle.putString("dev_nickname", camera.name);
			bundle.putString("view_acc", camera.user);
			bundle.putString("view_pwd", camera.pwd);
			bundle.putInt("camera_channel", 0);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(VideoList.this, LiveViewActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Sets the title to match the request code; any other code leaves the title as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("onActivityResult");
		TextView navigationTextView = (TextView) findViewById(R.id.navigationTextView);
		if (requestCode == MY_CAMERA_REQUEST_CODE)
		{
			navigationTextView.setText(getText(R.string.my_camera));
		}
		else if (requestCode == PUBLIC_CAMERA_REQUEST_CODE)
		{
			navigationTextView.setText(getText(R.string.public_camera));

			// clear empties whichever list cameraList currently refers to, which after onCreate is
			// myCameraList.
			cameraList.clear();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts the ongoing notification under id 0; its title is the app name, its text is the given
	 * string, and tapping it brings back this activity.
	 */
	private void startOnGoingNotification(String text)
	{
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try
		{
			Intent lIntent = new Intent(this, VideoList.class);
			// SINGLE_TOP reuses this activity when it is already at the top instead of stacking
			// another copy.
			lIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent lContentIntent = PendingIntent.getActivity(this, 0,
					lIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The ticker always says the app is running, whatever text was given for the body.
			Notification notification = new Notification(
					R.drawable.nty_app,
					String.format(getText(R.string.ntfAppRunning).toString(),
						getText(R.string.app_name).toString()), 0);
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, getText(R.string.app_name));
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
			notification.contentIntent = lContentIntent;
			// An ongoing notification cannot be swiped away by the user.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			manager.notify(0, notification);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void stopOnGoingNotification()
	{
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1);
	}

	/**
	 * Posts a camera event under id 1, so each new event replaces the previous one, and tapping it
	 * opens the live view with the camera's login details.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(NSCamera camera, int camChannel,
			int evtType, long evtTime)
	{
		try
		{
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", camera.uid);
			bundle.putString("dev_nickname", camera.name);
			bundle.putInt("camera_channel", 0);
			bundle.putString("view_acc", camera.user);
			bundle.putString("view_pwd", camera.pwd);

			Intent lIntent = new Intent(this, LiveViewActivity.class);
			lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			lIntent.putExtras(bundle);
			PendingIntent lContentIntent = PendingIntent.getActivity(this, 0,
					lIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getDefault());
			cal.setTimeInMillis(evtTime);
			// shift the event time back by one month
			cal.add(Calendar.MONTH, -1);
			Notification notification = new Notification(R.drawable.ic_launcher,
					String.format(getText(R.string.ntfIncomingEvent)
						.toString(), camera.name), cal.getTimeInMillis());

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// A push setting of "0" gives lights only; any other value also uses the default sound
			// and vibration.
			if (camera.pushNotificationStatus.equals("0"))
			{
				notification.defaults = Notification.DEFAULT_LIGHTS;
			}
			else
			{
				notification.defaults = Notification.DEFAULT_ALL;
			}

			notification.extras.putCharSequence(Notification.EXTRA_TITLE, String.format(getText(R.string.ntfIncomingEvent)
						.toString(), camera.name));
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, String.format(getText(R.string.ntfLastEventIs).toString(),
						getEventType(this, evtType, false)));
			notification.contentIntent = lContentIntent;

			manager.notify(1, notification);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps an event code to its label; code 0 means all events in a search and full-time recording
	 * otherwise, and unlisted codes such as 7 give an empty string.
	 */
	public static final String getEventType(Context context, int evtType,
			boolean isSearchType)
	{
		String type = "";
		switch (evtType)
		{
			case 0:
				if (isSearchType)
				{
					type = context.getText(R.string.evttype_all).toString();
				}
				else
				{
					type = context.getText(R.string.evttype_fulltime_recording)
							.toString();
				}
				break;
			case 1:
				type = context.getText(R.string.evttype_motion_detection)
						.toString();
				break;
			case 2:
				type = context.getText(R.string.evttype_video_lost).toString();
				break;
			case 3:
				type = context.getText(R.string.evttype_io_alarm).toString();
				break;
			case 4:
				type = context.getText(R.string.evttype_motion_pass).toString();
				break;
			case 5:
				type = context.getText(R.string.evttype_video_resume)
						.toString();
				break;
			case 6:
				type = context.getText(R.string.evttype_io_alarm_pass)
						.toString();
				break;
			case 16:
				type = context.getText(R.string.evttype_expt_reboot).toString();
				break;
			case 17:
				type = context.getText(R.string.evttype_sd_fault).toString();
				break;
			default:
				break;
		}
		return type;
	}

	/**
	 * Audio setup, raw frame and RGB callbacks are part of the listener interface and are not used
	 * by the grid.
	 */
	@Override
	public void initSendAudio(Camera camera, boolean result)
	{
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] frameData, int frameSize, byte[] frameInfo, int frameInfoSize)
	{
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] rgbData,
			int width, int height)
	{
	}
}
