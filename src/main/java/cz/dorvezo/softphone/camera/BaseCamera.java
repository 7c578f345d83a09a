/*
 * Holds what camera back ends share: the flash state and its cycle, the capture and flash-state
 * listeners, the target media file, the action sounds and the rotation to stamp on captured media.
 * A subclass does the device work, such as flash, picture, video, switching, sensor orientation
 * and facing. It reports results through onCaptureComplete, onCaptureError and
 * onCaptureVideoStart. These post to the main handler, so listeners run there whichever thread the
 * subclass uses. The constructor makes the object the preview's texture listener, so the subclass
 * learns through it when the texture appears, changes size or is destroyed.
 */
package cz.dorvezo.softphone.camera;

import android.media.MediaActionSound;
import android.view.Surface;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;

/**
 * Common part of the camera implementations: flash state, the capture listener, the media file,
 * sounds and the orientation hint for the captured image or video.
 */
public abstract class BaseCamera implements CameraPreview.OnTextureStateListener {

    /**
     * Saved by ordinal, so the order must not change.
     */
    public enum FlashState {
        OFF, ON, AUTO, NOT_SUPPORTED
    }

    /**
     * Called on the main handler; onCaptureCompleted gives the written file and whether it is a
     * video.
     */
    public interface OnCaptureListener {
        void onCaptureCompleted(File file, boolean isVideo);
        void onCaptureError(boolean isVideo);
        void onCaptureVideoStart();
    }

    public interface FlashStateListener {
        void onFlashStateChanged();
    }

    protected CameraPreview      mCameraView;
    /**
     * Starts OFF until a subclass sets it through setFlashState.
     */
    protected FlashState         mFlashState = FlashState.OFF;
    protected FlashStateListener mFlashStateListener;
    protected boolean            mIsRecording;
    private OnCaptureListener    mOnCaptureListener;
    /**
     * Set before a capture starts, so the subclass can write to it and report it when done.
     */
    private File                 mMediaFile;
    /**
     * Created on the first sound played and reused after that.
     */
    private MediaActionSound     mSound;

    public BaseCamera(CameraPreview cameraPreview) {
        mCameraView = cameraPreview;
        // From construction on, the instance gets the preview's texture callbacks.
        mCameraView.setOnTextureStateListener(this);
    }

    public void setOnCaptureListener(OnCaptureListener listener) {
        mOnCaptureListener = listener;
    }

    public void setFlashStateListener(FlashStateListener listener) {
        mFlashStateListener = listener;
    }

    public FlashState getFlashState() {
        return mFlashState;
    }

    /**
     * OFF -> ON -> AUTO -> OFF; NOT_SUPPORTED stays.
     */
    public FlashState getNextFlashState() {
        switch (mFlashState) {
            case OFF:
                return FlashState.ON;
            case ON:
                return FlashState.AUTO;
            case AUTO:
                return FlashState.OFF;
            default:
                // Only NOT_SUPPORTED reaches this branch, and it maps to itself.
                return mFlashState;
        }
    }

    protected abstract void setFlashState(FlashState flashState);

    protected abstract void takePicture(File file);

    /**
     * Starts recording into the file; null stops the recording in progress.
     */
    protected abstract void recordVideo(File file);

    protected abstract void switchCamera();

    protected abstract int getCameraOrientation();

    protected abstract boolean isFacingFront();

    protected void setMediaFile(File file) {
        mMediaFile = file;
    }

    protected File getMediaFile() {
        return mMediaFile;
    }

    protected void onCaptureComplete(File file, boolean isVideo) {
        // The listener is read when the post runs, so a listener set or cleared in between is the
        // one that counts.
        AndroidUtil.handler.post(() -> {
            if (mOnCaptureListener != null) {
                mOnCaptureListener.onCaptureCompleted(file, isVideo);
            }
        });
    }

    protected void onCaptureError(boolean isVideo) {
        AndroidUtil.handler.post(() -> {
            if (mOnCaptureListener != null) {
                mOnCaptureListener.onCaptureError(isVideo);
            }
        });
    }

    protected void onCaptureVideoStart() {
        AndroidUtil.handler.post(() -> {
            if (mOnCaptureListener != null) {
                mOnCaptureListener.onCaptureVideoStart();
            }
        });
    }

    protected void playShutterSound() {
        play(MediaActionSound.SHUTTER_CLICK);
    }

    protected void playStartVideoRecordingSound() {
        play(MediaActionSound.START_VIDEO_RECORDING);
    }

    protected void playStopVideoRecordingSound() {
        play(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    private void play(int sound) {
        // Built only when a sound is first needed.
        if (mSound == null) {
            mSound = new MediaActionSound();
        }
        mSound.play(sound);
    }

    /**
     * Rotation of the captured image relative to the sensor for the current display rotation:
     * the front camera adds the display degrees (it is mirrored), the back camera subtracts them.
     */
    protected int getOrientation() {
        int degrees = getDisplayDegrees();
        if (isFacingFront()) {
            // Example: front camera, sensor 270 and display 90 give (270 + 90) % 360 = 0.
            return (getCameraOrientation() + degrees) % 360;
        } else {
            // Example: back camera, sensor 90 and display 270 give (90 - 270 + 360) % 360 = 180;
            // the + 360 keeps the result from going negative.
            return (getCameraOrientation() - degrees + 360) % 360;
        }
    }

    /**
     * The display rotation in degrees.
     */
    protected int getDisplayDegrees() {
        int rotation = AndroidUtil.getWindowManager().getDefaultDisplay().getRotation();
        // Stays 0 for a rotation value outside the four constants.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }
}
