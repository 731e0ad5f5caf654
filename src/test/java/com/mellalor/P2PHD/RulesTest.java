package com.mellalor.P2PHD;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screens rest on and the camera model dialog. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static {
		Given.SERVER.url();
	}
	final Context app = RuntimeEnvironment.getApplication();

	/** isUserPwdLegal: 6 to 12 allowed characters, not all of one kind. */
	@Test
	public void userPassword() {
		for (String bad : new String[] { "abc12", "abc123abc1234", "abc12#", "abc 12", "123456", "ABCDEF", "abcdef", "@.-_~!" })
			assertFalse(bad, CheckPwdFormat.isUserPwdLegal(bad));
		for (String ok : new String[] { "abc123", "AB.@_1", "Abc123abc123" })
			assertTrue(ok, CheckPwdFormat.isUserPwdLegal(ok));
	}

	/** encUrl: space to "+", reserved characters escaped, unreserved kept. */
	@Test
	public void encUrl() {
		assertEquals("a+b%26c%3Dd%2Fe%3F%40%2B.-_*", CheckPwdFormat.encUrl("a b&c=d/e?@+.-_*"));
	}

	/** getEventType: 0 by search or not, each known type, unknown gives "". */
	@Test
	public void eventType() {
		assertEquals(app.getString(R.string.evttype_all), VideoList.getEventType(app, 0, true));
		assertEquals(app.getString(R.string.evttype_fulltime_recording), VideoList.getEventType(app, 0, false));
		int[] ids = { R.string.evttype_motion_detection, R.string.evttype_video_lost, R.string.evttype_io_alarm,
				R.string.evttype_motion_pass, R.string.evttype_video_resume, R.string.evttype_io_alarm_pass,
				R.string.evttype_expt_reboot, R.string.evttype_sd_fault };
		int[] types = { 1, 2, 3, 4, 5, 6, 16, 17 };
		for (int i = 0; i < types.length; i++)
			assertEquals(app.getString(ids[i]), VideoList.getEventType(app, types[i], true));
		assertEquals("", VideoList.getEventType(app, 7, false));
	}

	/** getRoundedCornerBitmap: the branch that cores x GHz selects here (as is, shrunk, or rounded). */
	@Test
	public void roundedCorner() {
		VideoList.cameraList.clear();
		Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Bitmap r = VideoList.getRoundedCornerBitmap(b, 20f);
		float p = VideoList.CPU_CORES_NUM * VideoList.CPU_FREQUENCE_NUM;
		if (p <= 2) {
			assertSame(b, r);
		} else {
			assertEquals(p <= 3 ? 80 : 160, r.getWidth());
			assertEquals(0, Color.alpha(r.getPixel(0, 0)));
		}
	}

	/** Ten models, however often one builder shows them; rows 0 and 7 report H264, 8 and 9 MJPEG, with the name. */
	@Test
	public void cameraModels() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> got = new ArrayList<String>();
		CameraModelBuilder b = new CameraModelBuilder(a);
		b.addCameraModelListener((m, name) -> got.add(m + " " + name));
		for (int row : new int[] { 0, 7, 8, 9 }) {
			b.showCameraModel(a);
			Dialog d = ShadowDialog.getLatestDialog();
			ListView list = d.findViewById(R.id.cameraModelListView);
			assertEquals(10, list.getAdapter().getCount());
			list.performItemClick(null, row, row);
			assertFalse(d.isShowing());
		}
		assertEquals(Arrays.asList("CAMERA_MODEL_H264 TH671", "CAMERA_MODEL_H264 TH661S",
				"CAMERA_MODEL_MJPEG JPT3815W", "CAMERA_MODEL_MJPEG IP391W"), got);
	}
}
