/*
 * Requests runtime permission groups for the camera and storage options, launches the camera
 * screen and holds the last captured photo. askCameraPermission or askStoragePermission resets the
 * grant counter, stores the request code, picks the matching group and requests it with this
 * activity as the callback. onPermission then counts each Granted status, and once the count
 * reaches the group's size it passes the group and stored code to the subclass's
 * onPermissionGranted.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.camera.CameraActivity;

import java.io.File;

public abstract class BasePermissionActivity extends SoftphoneActivity implements Permission.OnResult {

	//menu options
	public static final int OPTION_PHOTO_CAMERA = 0;
	public static final int OPTION_GALLERY = 1;
	public static final int OPTION_DOCUMENT = 2;
	public static final int OPTION_VIDEO_CAMERA = 3;

	public static final int REQUEST_CAMERA = 1;

	protected File mImageCaptureFile;
	protected Uri mImageUri;

	protected Bitmap mPhoto;

	private int mGrantedPermissionCount;
	private Permission mCurrentPermission;
	private int mRequestCode;

	/**
	 * Photo capture needs the camera plus storage read and write; the video group adds
	 * RECORD_AUDIO.
	 */
	private Permission mPhotoCameraPermission = Permission.fromStrings(
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
	private Permission mVideoCameraPermission = Permission.fromStrings(
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO);
	private Permission mStoragePermission = Permission.fromStrings(
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);


	@Override
	public void onPermission(@NonNull String pPermission, @NonNull Permission.Status pStatus) {
		// Denials are not counted, so one denied permission keeps the total below the group size
		// and onPermissionGranted is not called for that request.
		if (pStatus != Permission.Status.Granted) {
			return;
		}
		mGrantedPermissionCount++;
		// Completion is reached when the count equals the group's size, for example 3 for the
		// photo group and 4 for the video group.
		if (mGrantedPermissionCount == mCurrentPermission.getPermissionStrings().length) {
			// all permissions granted
			onPermissionGranted(mCurrentPermission, mRequestCode);
		}
	}

	/**
	 * This method should be implemented to handle granted permissions
	 */
	protected abstract void onPermissionGranted(@NonNull Permission pPermission, int pRequestCode);

	protected abstract @NonNull Class<? extends BasePermissionActivity> getOriginatorClass();

	/**
	 * Only the photo and video options select a group here; the request code is stored unchanged
	 * and handed back to onPermissionGranted.
	 */
	protected void askCameraPermission(int pRequestCode) {
		// Reset so grants from an earlier request do not count toward this one.
		mGrantedPermissionCount = 0;
		mRequestCode = pRequestCode;
		if (pRequestCode == OPTION_PHOTO_CAMERA) {
			mCurrentPermission = mPhotoCameraPermission;
		} else if (pRequestCode == OPTION_VIDEO_CAMERA) {
			mCurrentPermission = mVideoCameraPermission;
		}
		mCurrentPermission.request(this);
	}

	protected void askStoragePermission(int pRequestCode) {
		mGrantedPermissionCount = 0;
		mRequestCode = pRequestCode;
		mCurrentPermission = mStoragePermission;

		mStoragePermission.request(this);
	}

	protected void startCamera() {
		startCamera(CameraActivity.CAMERA_TYPE_STILL, REQUEST_CAMERA);
	}

	/**
	 * The camera type goes to CameraActivity as an extra, and its result comes back through
	 * onActivityResult with pRequestCode.
	 */
	protected void startCamera(int pCameraType, int pRequestCode) {
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra(CameraActivity.EXTRA_CAMERA_TYPE, pCameraType);
		startActivityForResult(intent, pRequestCode);
	}

	/**
	 * Destroys the last photo and sets a new one.
	 */
	protected void setPhoto(Bitmap pPhoto) {
		// The previous bitmap's pixel memory is released before the reference is replaced.
		if (mPhoto != null) {
			mPhoto.recycle();
			mPhoto = null;
			System.gc();
		}

		mPhoto = pPhoto;
	}
}
