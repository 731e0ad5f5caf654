/*
 * Collects a nickname, a 20-character UID and a password for a camera, typed in or with the UID
 * filled from a barcode scan, and tries a live connection before storing anything. save validates
 * the fields and rejects UIDs already in VideoList.cameraList, then starts a MyCamera with this
 * activity as its listener and arms a 30-second timer. receiveSessionInfo moves its handling onto
 * the UI thread: a connected result leads to saveToDatabase, while wrong-password and
 * unknown-device results stop the camera and cancel the timer. The connect_timer field is non-null
 * only while an attempt is pending, and onDestroy and the callbacks test it for that.
 */
package com.mellalor.P2PHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddDeviceActivity extends Activity implements IRegisterIOTCListener {

    /**
     * The camera of the current connection attempt, assigned in save before any timer is armed.
     */
    private NSCamera camera;
    /**
     * Non-null only between set_connect_timeout and the first of timeout, session failure, success
     * or destroy; each of those paths nulls it so the others skip their cleanup.
     */
    private Timer connect_timer;
    /**
     * The progress dialog shown while connecting; showAlert and the session callbacks dismiss it
     * before showing anything else.
     */
    private ProgressDialog dialog;
    /**
     * Preset from the launching intent, then overwritten in save with the trimmed text of the UID
     * field.
     */
    private String dev_uid;
    private IntentFilter filter;
    private EditText edtName, edtUID, edtSecurityCode;
    private Button btnScan;
    private TextView lbPwd;

    /**
     * Matched in onActivityResult so only the scanner's result fills the UID field.
     */
    private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.dialog_AddCamera));
        // Extras are optional; when present, "dev_uid" prefills the UID field, for example when
        // opened from a search screen.
        Bundle bundle = getIntent().getExtras();

        setContentView(R.layout.add_h264_device);
        this.edtUID = (EditText) this.findViewById(R.id.edtUID);
        btnScan = (Button) this.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(btnScanClickListener);

        if (bundle != null) {
            this.dev_uid = bundle.getString("dev_uid");
            this.edtUID.setText(this.dev_uid);
        }

        lbPwd = (TextView) this.findViewById(R.id.securityCodeTextView);
        // Appends a colon to the label's existing text; the null check lets layouts without this
        // label still load.
        if (lbPwd != null)
            lbPwd.setText(lbPwd.getText() + ":");

        filter = new IntentFilter();
        filter.addAction(AddDeviceActivity.class.getName());
        this.edtSecurityCode = (EditText) this.findViewById(R.id.edtSecurityCode);

        this.edtName = (EditText) this.findViewById(R.id.edtNickName);
        // Places the cursor after any preset nickname instead of at its start.
        this.edtName.setSelection(edtName.getText().toString().length());
        EditText edittxt = (EditText) findViewById(R.id.edtSecurityCode);

        // focusing the password field clears it and unticks the default password box
        edittxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText passwordEditText = (EditText) findViewById(R.id.edtSecurityCode);
                    CheckBox checkBox = (CheckBox) findViewById(R.id.defaultPasswordCheckBox);
                    passwordEditText.setText("");
                    checkBox.setChecked(false);
                }
            }
        });
        // Keeps the soft keyboard hidden when the screen opens, even though text fields are
        // present.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled scans and other request codes leave the UID field unchanged.
        if (requestCode == this.REQUEST_CODE_GETUID_BY_SCAN_BARCODE
                && resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            // longer scan results keep only their uppercase letters and digits
            if (contents.length() > 20) {
                String temp = "";
                for (int t = 0; t < contents.length(); t++) {
                    if (contents.substring(t, t + 1).matches("[A-Z0-9]{1}")) {
                        temp += contents.substring(t, t + 1);
                    }
                }
                contents = temp;
            }
            this.edtUID.setText(contents);
        }
    }

    /**
     * Checks run in order (nickname, empty UID, UID length, password) and stop at the first
     * failure with a single alert, so at most one warning is shown per tap.
     */
    public void save(View v) {
        String dev_nickname = this.edtName.getText().toString();
        String view_pwd =this.edtSecurityCode.getText().toString().trim();

        if (dev_nickname.length() == 0) {
            showAlert(this, getText(R.string.tips_warning),
                    getText(R.string.tips_camera_name), getText(R.string.ok));
        } else if ((dev_uid = this.edtUID
                .getText().toString().trim()).length() == 0) {
            showAlert(this, getText(R.string.tips_warning),
                    getText(R.string.tips_dev_uid), getText(R.string.ok));
        } else if (dev_uid.length() != 20) {
            showAlert(this, getText(R.string.tips_warning),
                    getText(R.string.tips_dev_uid_character),
                    getText(R.string.ok));
        } else if (view_pwd.length() == 0) {
            showAlert(this, getText(R.string.tips_warning),
                    getText(R.string.tips_dev_security_code),
                    getText(R.string.ok));
        }
        else {
            boolean duplicated = false;
            List<NSCamera> cameraList = VideoList.cameraList;
            for (NSCamera camera : cameraList) {
                // The comparison ignores case, so "abcd..." counts as a duplicate of a stored
                // "ABCD...".
                if (dev_uid.equalsIgnoreCase(camera.uid)) {
                    duplicated = true;
                    break;
                }
            }

            if (duplicated) {
                showAlert(this, getText(R.string.tips_warning),
                        getText(R.string.tips_add_camera_duplicated),
                        getText(R.string.ok));
                return;
            }

            // The login user is fixed to "admin"; only the password comes from the form.
            camera = new MyCamera(dev_nickname, dev_uid, "admin", view_pwd);
            camera.cameraModel = NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264;
            // Registered before start so that session results reported once the camera starts
            // reach receiveSessionInfo.
            camera.registerIOTCListener(AddDeviceActivity.this);
            camera.start();
            // The progress dialog is not cancelable, so it stays until a session result, the
            // timeout or an alert dismisses it.
            showDialog(getText(R.string.Processing));
            set_connect_timeout(camera);
        }
    }


    /**
     * Cancels any earlier timer first, so only one timeout can be pending for the latest attempt.
     */
    private void set_connect_timeout(final NSCamera camera) {
        if (connect_timer != null) {
            connect_timer.cancel();
            connect_timer = null;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; the alert, the field reset and the
                // camera stop are posted to the UI thread.
                AddDeviceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connect_timer = null;
                        showAlert(AddDeviceActivity.this,
                                getText(R.string.tips_warning),
                                getText(R.string.make_sure_camera_connect),
                                getText(R.string.ok));
                        camera.stop();
                    }
                });
            }
        };
        // A daemon timer, so it does not keep the process alive on its own.
        connect_timer = new Timer(true);
        // give up on the connection after 30 seconds
        connect_timer.schedule(task, 30 * 1000);
    }

    private void showDialog(CharSequence charSequence) {
        // Only one progress dialog is kept in the field, so an older one is closed before it is
        // replaced.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = ProgressDialog.show(this, "", charSequence, true, false);
    }

    private void showAlert(Context context, CharSequence title,
                           CharSequence message, CharSequence btnTitle) {
        // Dismissing the progress dialog first makes the alert replace the spinner rather than sit
        // behind it.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(btnTitle,
                new DialogInterface.OnClickListener() {
                    // Empty handler: the button only closes the alert.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Also reached from the Back key with a null view; it stops any camera started here and opens
     * SearchCameraActivity explicitly instead of returning to the previous screen.
     */
    public void back(View v) {
        if (camera != null)
            camera.stop();
        Intent intent = new Intent();
        intent.setClass(this, SearchCameraActivity.class);
        startActivity(intent);
        finish();
    }

    private View.OnClickListener btnScanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(AddDeviceActivity.this,CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back is routed to back(); Menu is swallowed by returning true; every other key gets the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back(null);
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    protected void onDestroy() {
        super.onDestroy();
        // a connection still pending is given up with the screen
        if (connect_timer != null) {
            connect_timer.cancel();
            connect_timer = null;
            // camera cannot be null here, because a timer is only armed in save after camera has
            // been assigned.
            camera.unregisterIOTCListener(this);
            camera.stop();
        }
    }

    /**
     * Only session results matter on this screen; the channel, frame and IO-control callbacks are
     * left empty.
     */
    @Override
    public void receiveChannelInfo(NSCamera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveFrameData(NSCamera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(NSCamera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveIOCtrlData(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    @Override
    public void receiveSessionInfo(final NSCamera camera, final int resultCode) {
        // Views and dialogs are touched, so the handling is posted to the UI thread; codes other
        // than the three handled are ignored, leaving the 30-second timer to end the attempt.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 2: connected, 5: wrong password, 4: unknown device
                if (resultCode == 2) {
                    L.i("AddDevice","NSCamera.CONNECTION_STATE_CONNECTED如果判定输入的摄像头密码和用户正确则添加");
                    // The status is set to "0" before saveToDatabase copies the camera into the
                    // app's lists.
                    camera.camera_own_status = "0";
                    saveToDatabase(camera);
                } else if (resultCode == 5) {
                    if (null != dialog) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                    // Focusing the password field triggers the focus listener from onCreate, which
                    // clears the wrong password and unticks the default-password box.
                    edtSecurityCode.requestFocus();
                    showAlert(AddDeviceActivity.this, getText(
                            R.string.tips_warning), getText(R.string.password_error_add_again),
                            getText(R.string.ok));
                    // Stopping the camera and cancelling the timer here prevents the timeout alert
                    // from following this one 30 seconds later.
                    camera.stop();
                    if (connect_timer != null) {
                        connect_timer.cancel();
                        connect_timer = null;
                    }
                } else if (resultCode == 4) {
                    if (null != dialog) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                    edtSecurityCode.requestFocus();
                    showAlert(AddDeviceActivity.this, getText(
                            R.string.tips_warning), getText(R.string.connstus_unknown_device),
                            getText(R.string.ok));
                    camera.stop();
                    if (connect_timer != null) {
                        connect_timer.cancel();
                        connect_timer = null;
                    }
                }
            }
        });
    }

    /**
     * Runs only after a successful connection; it writes the device row first so its id can go
     * into the DeviceInfo, then updates the in-memory lists and moves on to VideoList.
     */
    private void saveToDatabase(NSCamera camera) {
        DatabaseManager dbm = new DatabaseManager(this);
        long dev_id = dbm.addDevice(camera.name, camera.uid, "", "", "admin", camera.pwd, 3, 0, "0", "", "",0);


        // Cancelled before navigation so the timeout alert cannot fire on a finished activity.
        if (connect_timer != null) {
            connect_timer.cancel();
            connect_timer = null;
        }
        if (null != dialog) {
            if (dialog.isShowing())
                dialog.dismiss();
        }

        // mcamera is built only to supply a UUID for the DeviceInfo; the connected camera itself
        // is what goes into myCameraList.
        MyCamera mcamera = new MyCamera(camera.name, camera.uid, "admin", camera.pwd);
        camera.pushNotificationStatus = "0";
        VideoList.myCameraList.add(camera);
        DeviceInfo dev = new DeviceInfo(dev_id, mcamera.getUUID(), camera.name, camera.uid, "admin", camera.pwd, "", 0, 0, null);
        VideoList.DeviceList.add(dev);

        // Detaching stops further session callbacks from reaching this activity once it finishes.
        camera.unregisterIOTCListener(AddDeviceActivity.this);
        CameraClient server = CameraClient.shareCameraClient();
        server.removeServerResultListener();

        Bundle bundle = new Bundle();
        // Example: a password of exactly "admin" gives true, while "Admin" or "admin1" gives
        // false; save always sets the model to H264, so in practice only the password decides.
        if (camera.pwd.equals("admin") && camera.cameraModel == NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264) {
            bundle.putBoolean("isUseDefaultPassword", true);
        } else {
            bundle.putBoolean("isUseDefaultPassword", false);
        }
        bundle.putString("dev_uid", camera.uid);
        Intent intent = new Intent(this, VideoList.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Click handler for the default-password box: ticked fills in "admin"; unticked clears the
     * field and focuses it, which also runs the focus listener's clear-and-untick.
     */
    public void isUseDefaultPassword(View view) {
        System.out.println("securityCodeClick");
        EditText passwordEditText = (EditText) findViewById(R.id.edtSecurityCode);
        CheckBox checkBox = (CheckBox) findViewById(R.id.defaultPasswordCheckBox);
        if (checkBox.isChecked()) {
            passwordEditText.setText("admin");
            checkBox.setChecked(true);
        } else {
            passwordEditText.setText("");
            passwordEditText.requestFocus();
            checkBox.setChecked(false);
        }
    }

    /**
     * Audio and raw or RGB frame callbacks are not used by this screen and are left empty.
     */
    @Override
    public void initSendAudio(Camera camera, boolean success) {
    }

    @Override
    public void receiveOriginalFrameData(Camera camera, int channelIndex, byte[] data, int length, byte[] frameType,
                                         int timestamp) {
    }

    @Override
    public void receiveRGBData(Camera camera, int channelIndex, byte[] data, int width, int height) {

    }
}
