/*
 * Exercises CameraActivity under Robolectric. Before each test, addCameras registers a back camera
 * with a flash and a front one without. start builds the activity with a "_camera_type" extra and
 * can feed the preview a SurfaceTexture. idle pumps the main looper and the looper of the thread
 * named "CameraApi21" in turn. The tests cover cycling the flash and switching cameras, controls
 * restored after failed captures, a photo on the android.hardware.Camera path when storage first
 * cannot be written, and the result of a video recorded while the button is held.
 */
package cz.dorvezo.softphone.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import cz.dorvezo.gui.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Before
	public void addCameras() {
		// A back camera with a flash and a front one without.
		for (int facing = 0; facing < 2; facing++) {
			CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
			// Loop index 0 becomes the back camera with a flash and 1 the front one without. Each
			// is added under the index as its ID, "0" or "1".
			shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
			shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == 0);
			shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("" + facing, c);
		}
	}

	private CameraActivity start(int type, boolean preview) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("_camera_type", type);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		if (preview) {
			// Robolectric draws no TextureView: hand it a texture as Android's renderer would.
			CameraPreview view = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
			SurfaceTexture texture = new SurfaceTexture(0);
			view.setSurfaceTexture(texture);
			// The listener is told the texture is 720x1280, as if the view had been laid out at
			// that size.
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
		}
		// idle(0) runs the work the setup posted without moving the main clock.
		idle(0);
		return activity;
	}

	/** Runs the camera thread's and the main thread's work, the main clock moved on by ms. */
	private static void idle(long ms) {
		// In repeated rounds, work one looper posts to the other runs in a later round. The main
		// clock moves ms on each round, so idle(1000) advances it by up to 4000 ms.
		for (int i = 0; i < 4; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper == Looper.getMainLooper()) {
					shadowOf(looper).idleFor(Duration.ofMillis(ms));
				} else if (looper.getThread().getName().equals("CameraApi21") && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
		}
	}

	private static int icon(View view) {
		// Robolectric's ViewAnimator shadow keeps the switcher's next view fixed, so it holds the last icon set.
		ImageView image = (ImageView) (view instanceof ImageSwitcher ? ((ImageSwitcher) view).getNextView() : view);
		// getCreatedFromResId returns the resource the drawable was loaded from, which is compared
		// with R.drawable IDs.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view, int action) {
		// Down time and event time are equal and the point is (1,1). dispatchTouchEvent routes the
		// event as a real touch would.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void photoScreenCyclesFlashAndSwitchesCamera() {
		CameraActivity activity = start(3, true);
		View flash = activity.findViewById(R.id.btn_flash);
		View switchView = activity.findViewById(R.id.camera_switch);
		// A preview size is chosen once the texture is available.
		assertNotNull(((CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0)).getPreviewSize());
		assertEquals(View.VISIBLE, flash.getVisibility());
		assertEquals(R.drawable.ic_flash_off, icon(flash));
		assertEquals(R.drawable.ic_camera_rear_48dp, icon(switchView));

		// Each click moves the flash from off to on, then to auto.
		flash.performClick();
		assertEquals(R.drawable.ic_flash_on, icon(flash));
		flash.performClick();
		assertEquals(R.drawable.ic_flash_auto, icon(flash));

		switchView.performClick();
		// Idling lets the camera be closed and the other one opened. The front camera has no
		// flash, so its button is gone.
		idle(1000);
		assertEquals(R.drawable.ic_camera_front_48dp, icon(switchView));
		assertEquals(View.GONE, flash.getVisibility());

		// Back on the camera with a flash, it is offered again (off).
		switchView.performClick();
		idle(1000);
		assertEquals(R.drawable.ic_camera_rear_48dp, icon(switchView));
		assertEquals(View.VISIBLE, flash.getVisibility());
		assertEquals(R.drawable.ic_flash_off, icon(flash));
	}

	@Test
	public void captureErrorsRestoreControls() {
		// With no preview texture the capture fails. Pressing hides flash and switch, and release
		// plus idle restores them. Two passes show the restore holds each time.
		CameraActivity activity = start(3, false);
		View capture = activity.findViewById(R.id.btn_capture);
		for (int i = 0; i < 2; i++) {
			touch(capture, MotionEvent.ACTION_DOWN);
			assertEquals(View.GONE, activity.findViewById(R.id.btn_flash).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.camera_switch).getVisibility());
			touch(capture, MotionEvent.ACTION_UP);
			idle(1000);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_flash).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_switch).getVisibility());
			assertFalse(activity.isFinishing());
		}
		// A video that cannot record closes the screen without a result.
		activity = start(4, false);
		touch(activity.findViewById(R.id.btn_capture), MotionEvent.ACTION_DOWN);
		idle(1000);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void oldCameraReportsAPhotoItCannotWrite() {
		// Android 4.4, where the screen runs on android.hardware.Camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is overridden only while the activity is built, and the finally block restores
		// the real value for the rest of the run.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		CameraActivity activity;
		try {
			activity = start(3, true);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		View capture = activity.findViewById(R.id.btn_capture);
		File storage = Environment.getExternalStorageDirectory();
		// Removing external storage makes the first capture unable to write. The loop expects that
		// pass to leave the screen open with the switch shown, and the second pass, after mkdirs,
		// to finish with the switch gone.
		assertTrue(storage.delete());
		for (boolean writable : new boolean[]{false, true}) {
			touch(capture, MotionEvent.ACTION_DOWN);
			touch(capture, MotionEvent.ACTION_UP);
			idle(0);
			assertEquals(writable, activity.isFinishing());
			assertEquals(writable ? View.GONE : View.VISIBLE, activity.findViewById(R.id.camera_switch).getVisibility());
			storage.mkdirs();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The returned path names a file that was written.
		assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("_file_path")).isFile());
	}

	@Test
	public void videoRecordsWhileHeld() {
		CameraActivity activity = start(4, true);
		View capture = activity.findViewById(R.id.btn_capture);
		touch(capture, MotionEvent.ACTION_DOWN);
		// Holding for idle(1000) shows the recording container while the button is down.
		idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_container).getVisibility());
		touch(capture, MotionEvent.ACTION_UP);
		idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// A video result sets "_file_type" to true.
		assertTrue(result.getBooleanExtra("_file_type", false));
		// Expects the file under DCIM/Softphone, named VID_ followed by eight digits, an
		// underscore, six digits and .mp4.
		assertTrue(new File(result.getStringExtra("_file_path")).getPath().matches(".*/DCIM/Softphone/VID_\\d{8}_\\d{6}\\.mp4"));
		assertTrue(activity.isFinishing());
	}
}
