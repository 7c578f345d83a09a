/*
 * Checks the Photo attachment flow in a message conversation. The attach popup asks Android for
 * camera and storage permissions, and CameraActivity is started for a result only when every
 * permission is granted. The returned file becomes the pending attachment, which is sent with the
 * typed text and then cleared. open() creates a conversation from an incoming message, and photo()
 * walks through the popup and the permission answers for each test.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.softphone.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CapturePermissionTest {

	private MessageDetailActivity open() {
		Instance.Registration.addAccount("1", "Work");
		// The stream key of the incoming message names the conversation the detail screen opens.
		String key = Network.incomingMessage("1", "sip:200", "hi").getStreamKey();
		return Robolectric.buildActivity(MessageDetailActivity.class, new Intent().putExtra("streamKey", key)).setup().get();
	}

	/** Attach menu Photo; the user answers Android's permission request with the results. */
	private static void photo(MessageDetailActivity activity, int... results) {
		activity.findViewById(R.id.message_attach).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().getItem(0);
		assertEquals("Photo", item.getTitle());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals("[android.permission.CAMERA, android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_EXTERNAL_STORAGE]",
				Arrays.toString(request.requestedPermissions));
		// Only the permissions answered as granted are granted on the shadow application, so the
		// app's own permission checks agree with the results passed in.
		for (int i = 0; i < results.length; i++) {
			// PERMISSION_GRANTED is 0, so the tests pass 0 for a grant.
			if (results[i] == PackageManager.PERMISSION_GRANTED) {
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
			}
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@Test
	public void grantedPhotoIsAttachedAndSent() throws Exception {
		MessageDetailActivity activity = open();
		photo(activity, 0, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("_camera_type", 0));

		// Writes a small valid JPEG to the cache directory, and its path is returned as the camera
		// result.
		File file = new File(activity.getCacheDir(), "camera.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("_file_path", file.getPath()).putExtra("_file_type", false));
		View attachment = activity.findViewById(R.id.message_attachment);
		assertEquals(View.VISIBLE, attachment.getVisibility());
		assertEquals("camera.jpg", ((TextView) activity.findViewById(R.id.message_attachment_name)).getText().toString());

		((TextView) activity.findViewById(R.id.message_text)).setText("look");
		activity.findViewById(R.id.message_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.message_list);
		// Item 0 is the incoming "hi". The sent item shows the text followed by the attachment
		// name.
		assertEquals("Me: look camera.jpg", list.getAdapter().getItem(1));
		// Sending clears the attachment panel.
		assertEquals(View.GONE, attachment.getVisibility());
	}

	@Test
	public void oneDeniedPermissionStartsNothing() {
		MessageDetailActivity activity = open();
		// The second permission, storage read, is denied while the other two are granted.
		photo(activity, 0, PackageManager.PERMISSION_DENIED, 0);
		// Nothing after Android's permission request.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
	}
}
