/*
 * BaseCamera implementation for the legacy android.hardware.Camera API. The constructor opens the
 * camera for the requested facing. Preview and picture sizes are set once the preview texture
 * exists, through onTextureAvailable, and again after switchCamera. takePicture sets the JPEG
 * rotation and saves the data in a picture callback. recordVideo toggles a MediaRecorder that
 * borrows the unlocked camera and hands it back locked. Destroying the texture releases the
 * camera, and the flash state, preview view and recording flag are shared with BaseCamera.
 */
package cz.dorvezo.softphone.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraApi17 extends BaseCamera {
    private Camera                   mCamera;
    /**
     * Holds a facing constant, which is also used as the id passed to Camera.open.
     */
    private int                      mCurrentCameraId;
    /**
     * Exists only between prepareVideoRecorder and releaseMediaRecorder. Otherwise it is null.
     */
    private MediaRecorder            mMediaRecorder;
    /**
     * Writes the JPEG bytes to the media file, reports completion, then releases the camera. A
     * file that cannot be written is reported as an error and the preview starts again.
     */
    private Camera.PictureCallback   mPictureCallback    = (byte[] data, Camera camera) -> {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(getMediaFile());
            try {
                fos.write(data);
                onCaptureComplete(getMediaFile(), false);
                releaseCamera();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onCaptureError(false);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            // A camera already released means the picture was written and reported.
            if (mCamera != null) {
                onCaptureError(false);
                camera.startPreview();
            }
        }
    };

    /**
     * Opens the camera right away. The preview texture may not exist yet, so configuration waits
     * for onTextureAvailable.
     */
    public CameraApi17(CameraPreview cameraPreview, boolean facingToFront) {
        super(cameraPreview);
        mCurrentCameraId = facingToFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        open();
    }

    /**
     * A camera without flash modes is marked NOT_SUPPORTED. A camera with flash turns a previous
     * NOT_SUPPORTED into OFF, for example when switching from a front camera without flash to the
     * rear one. The listener call is posted because the constructor runs open() before the
     * activity registers its listener.
     */
    public void open() {
        mCamera = getCameraInstance(mCurrentCameraId);
        if (mCamera != null) {
            if(mCamera.getParameters().getSupportedFlashModes() == null) {
                mFlashState = FlashState.NOT_SUPPORTED;
            } else {
                setFlashState(mFlashState == FlashState.NOT_SUPPORTED ? FlashState.OFF : mFlashState);
            }
        }
        AndroidUtil.handler.post(() -> mFlashStateListener.onFlashStateChanged());
    }

    /**
     * Returns null when the camera cannot be opened, and callers check for null before use.
     */
    public Camera getCameraInstance(int id) {
        Camera c = null;
        try {
            c = Camera.open(id);
        } catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    private String getFlashValue() {
        // Maps the shared flash state to a parameter value. NOT_SUPPORTED and OFF both give
        // FLASH_MODE_OFF.
        switch (mFlashState) {
            case ON:
                return Camera.Parameters.FLASH_MODE_ON;
            case AUTO:
                return Camera.Parameters.FLASH_MODE_AUTO;
            default:
                return Camera.Parameters.FLASH_MODE_OFF;
        }
    }

    /**
     * Reverse mapping. Any value other than on or auto, null included, gives OFF.
     */
    private FlashState getFlashState(String flashValue) {
        if (Camera.Parameters.FLASH_MODE_ON.equals(flashValue)) {
            return FlashState.ON;
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashValue)) {
            return FlashState.AUTO;
        } else {
            return FlashState.OFF;
        }
    }

    @Override
    protected void takePicture(File file) {
        // The file is stored before the null check, so the file is already set when the error is
        // reported.
        setMediaFile(file);
        if (mCamera == null) {
            onCaptureError(false);
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // getOrientation from the base class sets the JPEG rotation so that the saved image is
        // upright.
        parameters.setRotation(getOrientation());
        mCamera.setParameters(parameters);
        mCamera.takePicture(this::playShutterSound, null, mPictureCallback);
    }

    @Override
    protected void setFlashState(FlashState flashState) {
        // The state is stored even with no open camera, so open() applies it later.
        mFlashState = flashState;
        if (mCamera == null) return;
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(getFlashValue());
        mCamera.setParameters(parameters);
    }

    @Override
    protected void switchCamera() {
        // Toggles back and front, then reopens and reconfigures the camera at the preview view's
        // current size, because the new camera has not been set up yet.
        mCurrentCameraId = mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        releaseCamera();
        open();
        configureCamera(mCameraView.getWidth(), mCameraView.getHeight());
    }

    /**
     * Determines the camera orientation to the screen orientation
     */
    private int getDisplayOrientation() {
        // Example: a back camera at 90 with the display at 270 gives (90-270+360)%360 = 180. A
        // front camera at 270 with the display at 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
        int degrees = getDisplayDegrees();

        Camera.CameraInfo cameraInfo = getCameraInfo();
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int orientation = (cameraInfo.orientation + degrees) % 360;
            result = (360 - orientation) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    private void configureCamera(int width, int height) {
        // Without a surface texture nothing can be shown yet; onTextureAvailable configures the
        // camera once one exists. A camera that did not open has nothing to configure.
        if(mCamera == null || mCameraView.getSurfaceTexture() == null) return;

        // Stop preview before making changes.
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        Camera.Parameters parameters = mCamera.getParameters();

        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        final Camera.Size size = choosePreviewSize(sizes, width, height);

        // The preview gets the size picked from the preview sizes; the picture gets one picked the
        // same way from the supported picture sizes.
        parameters.setPreviewSize(size.width, size.height);
        // Both sizes must fit strictly inside the view dimensions passed in, as choosePreviewSize
        // requires.
        final Camera.Size pictureSize = choosePreviewSize(parameters.getSupportedPictureSizes(), width, height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setExposureCompensation(0);
        parameters.setPictureFormat(ImageFormat.JPEG);
        // JPEG quality is on a 0 to 100 scale.
        parameters.setJpegQuality(90);

        // Flash and continuous picture focus are set only for the back camera. The front camera
        // keeps its defaults.
        if(mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            parameters.setFlashMode(getFlashValue());
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        mCamera.setParameters(parameters);
        // Applied after the parameters and before the preview starts, so the first frames are
        // already rotated correctly.
        mCamera.setDisplayOrientation(getDisplayOrientation());

        try {
            mCamera.setPreviewTexture(mCameraView.getSurfaceTexture());
            mCamera.startPreview();
            // Face detection starts only when the hardware reports support for at least one face.
            if (parameters.getMaxNumDetectedFaces() > 0) {
                mCamera.startFaceDetection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the options that are smaller than the view in both dimensions and returns the largest
     * by area. Example: for a view of 1920x1080, the options 1280x720 and 640x480 qualify and
     * 1280x720 wins. When none fits, the first listed option is used.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> options, int width, int height) {
        List<Camera.Size> smallEnough = new ArrayList<>();
        for (Camera.Size option : options) {
            if(option.width < width && option.height < height) {
                smallEnough.add(option);
            }
        }
        if(!smallEnough.isEmpty()) {
            return Collections.max(smallEnough, new CompareSizesByArea());
        } else {
            return options.get(0);
        }
    }

    private Camera.CameraInfo getCameraInfo() {
        // Queried fresh on each call, so it always reflects the camera selected now.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
        return cameraInfo;
    }

    @Override
    protected int getCameraOrientation() {
        return getCameraInfo().orientation;
    }

    @Override
    protected boolean isFacingFront() {
        return mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected void recordVideo(File file) {
        // A null file, or a call made while recording, stops the recording and reports completion;
        // otherwise recording starts to the file, or an error is reported when it cannot.
        if (mIsRecording || file == null) {
            // Stops the recorder, releases it and takes back the camera, then reports the file as
            // a finished video.
            mMediaRecorder.stop();
            playStopVideoRecordingSound();
            releaseMediaRecorder();
            onCaptureComplete(getMediaFile(), true);
            mCamera.lock();
            mIsRecording = false;
        } else {
            setMediaFile(file);
            if (mCamera != null && prepareVideoRecorder()) {
                playStartVideoRecordingSound();
                // The start is reported before the recorder starts, so the on-screen timer begins
                // at the same time as the recording.
                onCaptureVideoStart();
                mMediaRecorder.start();
                mIsRecording = true;
            } else {
                releaseMediaRecorder();
                onCaptureError(true);
            }
        }
    }

    private boolean prepareVideoRecorder() {

        // A new recorder is made for each recording, since releaseMediaRecorder drops it after
        // every stop or failure.
        mMediaRecorder = new MediaRecorder();

        // MediaRecorder can use the camera only after it is unlocked. A failure relocks it through
        // releaseMediaRecorder.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // MediaRecorder requires this order: sources first, then the profile (format, encoders and
        // quality), then the output file, then prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_CIF));
        mMediaRecorder.setOutputFile(getMediaFile().getAbsolutePath());
        mMediaRecorder.setOrientationHint(getOrientation());

        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            // Locking after release gives the camera back to this process for preview and stills.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    private void releaseCamera(){
        // The null check makes repeated calls harmless, as when a capture and a texture teardown
        // both release the camera.
        if (mCamera != null){
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onTextureAvailable(CameraPreview preview, int width, int height) {
        configureCamera(width, height);
    }

    @Override
    public void onTextureSizeChanged(CameraPreview preview, int width, int height) {}

    @Override
    public void onTextureDestroyed(CameraPreview preview) {
        releaseCamera();
    }

    class CompareSizesByArea implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // The areas are multiplied as longs so that large sizes cannot overflow int. signum
            // reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }
    }
}
