/*
 * Runs the camera2 pipeline behind the preview view. It picks the camera of the wanted facing and
 * opens it on a background HandlerThread. It then builds a preview session on the view's texture
 * with a JPEG ImageReader, and swaps that session for one that also feeds a MediaRecorder while
 * recording. A still picture is captured into the reader, written to the media file, reported, and
 * then the camera is closed. Switching facing, losing the texture and getting it back each post a
 * close, open or startPreview to the same thread. Flash requests are stored at once and applied to
 * the running repeating request on that thread.
 */
package cz.dorvezo.softphone.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * BaseCamera built on android.hardware.camera2. Everything that touches the camera device runs on
 * one background thread, so the state below is only changed there (apart from open() in the
 * constructor, which runs before the thread has any work).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraApi21 extends BaseCamera {
    private static final Log LOG = new Log(CameraApi21.class);

    private final CameraManager    mManager;
    /**
     * The wanted facing; switchCamera flips it before the reopen is posted.
     */
    private boolean                mFacingFront;
    /**
     * Id of the camera being opened or already open; onOpened compares against it to drop devices
     * that are no longer wanted.
     */
    private String                 mCameraId;
    private boolean                mFlashSupported;
    /**
     * Degrees from SENSOR_ORIENTATION, or 0 when the camera reports none; getOrientation uses it
     * through getCameraOrientation.
     */
    private int                    mSensorOrientation;
    /**
     * Size table of the chosen camera; while it is null, getOutputSizes gives no sizes.
     */
    private StreamConfigurationMap mConfigMap;

    /**
     * Null after the texture is destroyed; onTextureAvailable reads that as a sign to restart the
     * thread and reopen the camera.
     */
    private HandlerThread          mThread;
    private Handler                mBackgroundHandler;
    private CameraDevice           mCameraDevice;
    private CameraCaptureSession   mSession;
    /**
     * Builder of the running repeating request, kept so a flash change can rebuild the request;
     * cleared with the session.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private Surface                mPreviewSurface;
    /**
     * The preview size chosen last; startRecording uses it when the camera lists no recorder
     * sizes.
     */
    private Size                   mPreviewSize;
    /**
     * Holds one JPEG at a time (maxImages 1); saveImage closes each image to free the slot.
     */
    private ImageReader            mImageReader;
    private MediaRecorder          mMediaRecorder;

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // A device opened for a camera that was switched away from meanwhile is not kept.
            if (mCameraDevice != null || !camera.getId().equals(mCameraId)) {
                camera.close();
                return;
            }
            mCameraDevice = camera;
            // The device is in place, so the preview can start here. startPreview returns early
            // while the texture is not ready, and onTextureAvailable starts it later.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed in every case, but state is torn down only for the device in
            // use, so a stale device does not shut the current camera.
            camera.close();
            if (camera == mCameraDevice) {
                closeCamera();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LOG.error("Camera %s failed with error %d", camera.getId(), error);
            // After logging, an error is handled like a disconnect.
            onDisconnected(camera);
        }
    };

    public CameraApi21(CameraPreview cameraPreview, boolean facingToFront) {
        super(cameraPreview);
        mManager = (CameraManager) AndroidUtil.getSystemService(Context.CAMERA_SERVICE);
        mFacingFront = facingToFront;
        // The thread has to exist before open(), which passes its handler to openCamera and
        // setFlashState.
        startBackgroundThread();
        open();
    }

    private void startBackgroundThread() {
        mThread = new HandlerThread("CameraApi21");
        mThread.start();
        mBackgroundHandler = new Handler(mThread.getLooper());
    }

    /**
     * Finds the camera of the current facing, reads its flash, orientation and sizes and opens
     * it; the preview starts once it is open. NOT_SUPPORTED carried over from the other camera
     * turns back into OFF when this one has a flash.
     */
    private void open() {
        // Reset first, so a missing camera leaves no id or flash support from the previous facing.
        mCameraId = null;
        mFlashSupported = false;
        try {
            int facing = mFacingFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : mManager.getCameraIdList()) {
                Integer lensFacing = mManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first id whose lens faces the wanted way is taken; cameras that report no
                // facing are skipped.
                if (lensFacing != null && lensFacing == facing) {
                    mCameraId = id;
                    break;
                }
            }
            if (mCameraId == null) {
                LOG.error("No %s camera", mFacingFront ? "front" : "back");
            } else {
                CameraCharacteristics characteristics = mManager.getCameraCharacteristics(mCameraId);
                // A missing FLASH_INFO_AVAILABLE value counts as no flash.
                mFlashSupported = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                mSensorOrientation = orientation == null ? 0 : orientation;
                mConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                mManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException | SecurityException e) {
            LOG.error("Cannot open camera: %s", e);
        }
        // Runs even when no camera was found or opening failed; with mFlashSupported false, the
        // state becomes NOT_SUPPORTED.
        setFlashState(mFlashState);
        // The listener is set after construction, so it is looked up when the post runs.
        AndroidUtil.handler.post(() -> {
            if (mFlashStateListener != null) {
                mFlashStateListener.onFlashStateChanged();
            }
        });
    }

    /**
     * Preview session on the view's texture, with a JPEG reader for still captures.
     */
    private void startPreview() {
        SurfaceTexture texture = mCameraView.getSurfaceTexture();
        // Needs both the open device and the view's texture; whichever of onOpened and
        // onTextureAvailable comes last starts the preview.
        if (mCameraDevice == null || texture == null) return;
        // Any earlier session and reader are dropped, so this can run again after a recording or
        // on a new texture.
        closeSession();
        if (mImageReader != null) {
            mImageReader.close();
        }

        int width = mCameraView.getWidth();
        int height = mCameraView.getHeight();
        // Example: a 1080 x 1920 view takes the largest listed preview size with both sides under
        // 1080 and 1920; the view's own size is the last fallback.
        Size previewSize = chooseSize(getOutputSizes(SurfaceTexture.class), width, height, new Size(width, height));
        mPreviewSize = previewSize;
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // The view is resized on the main handler, since this method runs on the background
        // thread.
        AndroidUtil.handler.post(() -> mCameraView.setPreviewSize(previewSize.getWidth(), previewSize.getHeight()));
        mPreviewSurface = new Surface(texture);

        // The largest JPEG size the camera offers.
        Size jpegSize = chooseSize(getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE, Integer.MAX_VALUE, previewSize);
        // One image slot, matching one still capture at a time.
        mImageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(this::saveImage, mBackgroundHandler);

        // Both outputs are configured up front, so a still capture can target the reader without
        // rebuilding the session.
        createSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()), false);
    }

    /**
     * The repeating request always shows the preview; a video session also feeds the recorder and
     * starts recording once configured.
     */
    private void createSession(List<Surface> outputs, boolean video) {
        try {
            mCameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Closed, or a recording stopped before it could start.
                    if (mCameraDevice == null || (video && mMediaRecorder == null)) {
                        session.close();
                        return;
                    }
                    mSession = session;
                    try {
                        // TEMPLATE_RECORD for video and TEMPLATE_PREVIEW otherwise; both requests
                        // target the preview surface.
                        mPreviewBuilder = mCameraDevice.createCaptureRequest(video ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        mPreviewBuilder.addTarget(mPreviewSurface);
                        if (video) {
                            mPreviewBuilder.addTarget(mMediaRecorder.getSurface());
                        }
                        applyFlash(mPreviewBuilder, video);
                        session.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                        if (video) {
                            // The sound and the start callback come before MediaRecorder.start().
                            // mIsRecording is set only after start() returns, so a throw from
                            // start() reaches failed() with mIsRecording still false.
                            playStartVideoRecordingSound();
                            onCaptureVideoStart();
                            mMediaRecorder.start();
                            mIsRecording = true;
                        }
                    } catch (CameraAccessException | RuntimeException e) {
                        failed(video, e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A failed configuration goes the same way as an exception: it is logged, and
                    // for video it is passed to the listener.
                    failed(video, "session configuration failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            failed(video, e);
        }
    }

    /**
     * A failed recording is reported to the capture listener; a failed preview is only logged.
     */
    private void failed(boolean video, Object reason) {
        LOG.error("Camera %s failed: %s", video ? "recording" : "preview", reason);
        if (video) {
            mIsRecording = false;
            // The recorder is released, so the next recording builds a fresh one.
            releaseMediaRecorder();
            onCaptureError(true);
        }
    }

    private void applyFlash(CaptureRequest.Builder builder, boolean video) {
        // Without a flash, the request keeps its template's exposure and flash settings.
        if (!mFlashSupported) return;
        switch (mFlashState) {
            case ON:
                // For video, ON lights the torch for every frame; for a still, auto exposure fires
                // the flash on each capture.
                if (video) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                }
                break;
            case AUTO:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            // OFF lands here and turns auto exposure on and the flash off explicitly.
            default:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    @Override
    protected void setFlashState(FlashState flashState) {
        // Example: a camera without flash gives NOT_SUPPORTED whatever is asked; with a flash,
        // NOT_SUPPORTED becomes OFF and any other state is kept.
        mFlashState = !mFlashSupported ? FlashState.NOT_SUPPORTED : flashState == FlashState.NOT_SUPPORTED ? FlashState.OFF : flashState;
        // The field is written on the caller's thread and the request is rebuilt on the background
        // thread. Without a session, or while recording, the new state only takes effect with the
        // next session or capture.
        mBackgroundHandler.post(() -> {
            if (mSession == null || mPreviewBuilder == null || mIsRecording) return;
            try {
                applyFlash(mPreviewBuilder, false);
                mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
            } catch (CameraAccessException | RuntimeException e) {
                LOG.error("Cannot set flash: %s", e);
            }
        });
    }

    @Override
    protected void takePicture(File file) {
        // Stored before the post, so saveImage, which runs later on the background thread, writes
        // to this file.
        setMediaFile(file);
        mBackgroundHandler.post(() -> {
            // A recording session has no JPEG reader, so a picture is refused while recording.
            if (mSession == null || mImageReader == null || mIsRecording) {
                LOG.error("No camera session for a picture");
                onCaptureError(false);
                return;
            }
            try {
                CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.addTarget(mImageReader.getSurface());
                applyFlash(builder, false);
                // The JPEG is tagged with the rotation for the current display and facing.
                builder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation());
                mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                        // The shutter sound plays when the capture starts, before the image
                        // reaches saveImage.
                        playShutterSound();
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LOG.error("Picture failed: reason %d", failure.getReason());
                        onCaptureError(false);
                    }
                }, mBackgroundHandler);
            } catch (CameraAccessException | RuntimeException e) {
                LOG.error("Cannot take a picture: %s", e);
                onCaptureError(false);
            }
        });
    }

    /**
     * Writes the JPEG bytes to the media file, reports completion, then closes the camera.
     */
    private void saveImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        // With no image queued, there is nothing to write.
        if (image == null) return;
        try (FileOutputStream out = new FileOutputStream(getMediaFile())) {
            // A JPEG image holds its compressed bytes in a single plane.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
        } catch (IOException e) {
            LOG.error("Cannot write the picture: %s", e);
            onCaptureError(false);
            return;
        } finally {
            // The image is closed even when writing fails, which frees the reader's only slot.
            image.close();
        }
        onCaptureComplete(getMediaFile(), false);
        // After each picture, the device, session and reader are released, and the preview is not
        // restarted here.
        closeCamera();
    }

    @Override
    protected void recordVideo(File file) {
        // A null file, or a call made while recording, stops the recording and reports completion;
        // otherwise recording starts to the file.
        if (file != null) {
            setMediaFile(file);
        }
        mBackgroundHandler.post(() -> {
            if (mIsRecording || file == null) {
                stopRecording();
            } else {
                startRecording();
            }
        });
    }

    private void startRecording() {
        // Recording needs an open camera and a preview surface, and closeCamera clears both.
        if (mCameraDevice == null || mPreviewSurface == null) {
            failed(true, "no camera");
            return;
        }
        // The preview session is closed first; createSession builds a new one that includes the
        // recorder's surface.
        closeSession();
        try {
            // Bounds of 1921 x 1081 make 1920 x 1080 the largest size accepted, because chooseSize
            // needs both sides strictly below the bounds.
            Size size = chooseSize(getOutputSizes(MediaRecorder.class), 1921, 1081, mPreviewSize);
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(getMediaFile().getAbsolutePath());
            mMediaRecorder.setVideoEncodingBitRate(5000000);
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoSize(size.getWidth(), size.getHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The rotation is stored as a hint in the video file, not applied to the frames.
            mMediaRecorder.setOrientationHint(getOrientation());
            // prepare() has to come after the setters and before getSurface(), which the session's
            // output list needs.
            mMediaRecorder.prepare();
            createSession(Arrays.asList(mPreviewSurface, mMediaRecorder.getSurface()), true);
        } catch (IOException | RuntimeException e) {
            failed(true, e);
        }
    }

    private void stopRecording() {
        if (!mIsRecording) {
            // Released before the recording started.
            failed(true, "recording stopped before it started");
            return;
        }
        mIsRecording = false;
        // The session is closed before the recorder is stopped, so the repeating request no longer
        // feeds the recorder's surface.
        closeSession();
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no valid data was recorded.
            failed(true, e);
            return;
        }
        // On success: sound, release, report to the listener, then a new photo session.
        playStopVideoRecordingSound();
        releaseMediaRecorder();
        onCaptureComplete(getMediaFile(), true);
        // startPreview rebuilds the session with the JPEG reader, so pictures work again after a
        // recording.
        startPreview();
    }

    @Override
    protected void switchCamera() {
        // isFacingFront reports the new facing at once, while the close and reopen run later on
        // the background thread.
        mFacingFront = !mFacingFront;
        mBackgroundHandler.post(() -> {
            closeCamera();
            open();
        });
    }

    @Override
    protected int getCameraOrientation() {
        return mSensorOrientation;
    }

    @Override
    protected boolean isFacingFront() {
        return mFacingFront;
    }

    private Size[] getOutputSizes(Object target) {
        Size[] sizes = null;
        if (mConfigMap != null) {
            // An Integer is treated as an ImageFormat constant and a Class as the consumer type.
            sizes = target instanceof Class ? mConfigMap.getOutputSizes((Class<?>) target) : mConfigMap.getOutputSizes((Integer) target);
        }
        // With no map or no listed sizes, the result is empty, which sends chooseSize to its
        // fallback.
        return sizes == null ? new Size[0] : sizes;
    }

    /**
     * Picks the largest option smaller than width x height, else the first option, else the
     * fallback (a camera that lists no sizes).
     */
    private static Size chooseSize(Size[] options, int width, int height, Size fallback) {
        Size best = null;
        for (Size option : options) {
            if (option.getWidth() < width && option.getHeight() < height
                    && (best == null || (long) option.getWidth() * option.getHeight() > (long) best.getWidth() * best.getHeight())) {
                best = option;
            }
        }
        // The first listed option is used only when no option fits within the bounds, whatever its
        // size.
        return best != null ? best : options.length > 0 ? options[0] : fallback;
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        // Cleared even when there is no session, so setFlashState finds nothing to rebuild until
        // the next session is configured.
        mPreviewBuilder = null;
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // reset() returns the recorder to idle before release() frees it; nulling the field
            // lets later checks see that there is no recorder.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private void closeCamera() {
        // The session goes first, so no repeating request still targets the recorder or the device
        // when they are closed.
        closeSession();
        releaseMediaRecorder();
        mIsRecording = false;
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // The surface built on the texture is dropped, so startRecording refuses until
        // startPreview runs again.
        mPreviewSurface = null;
    }

    @Override
    public void onTextureAvailable(CameraPreview preview, int width, int height) {
        if (mThread == null) {
            // The texture was destroyed before (activity in the background): start over.
            startBackgroundThread();
            mBackgroundHandler.post(this::open);
        } else {
            // The thread is still running and the device may already be open, so only the preview
            // is rebuilt.
            mBackgroundHandler.post(this::startPreview);
        }
    }

    @Override
    public void onTextureSizeChanged(CameraPreview preview, int width, int height) {}

    @Override
    public void onTextureDestroyed(CameraPreview preview) {
        // closeCamera is queued before quitSafely, which still runs messages already due, so the
        // camera closes on its own thread.
        mBackgroundHandler.post(this::closeCamera);
        mThread.quitSafely();
        // Null tells onTextureAvailable that the thread is gone.
        mThread = null;
    }
}
