/*
 * Full-screen capture screen that shows a live camera preview and returns the path of a taken
 * picture or recorded video as its result. On Lollipop and later it drives a CameraApi21,
 * otherwise a CameraApi17, and both draw into one CameraPreview. The activity listens to the
 * camera for capture completion, errors, video start and flash changes. A tap on the capture
 * button takes a picture, and when the intent asks for the video type a long press starts
 * recording. The touch listener hides the flash and switch controls on press, and on release
 * either shows them again or stops the recording. The selected camera and flash state are kept in
 * the saved instance state across recreation.
 */
package cz.dorvezo.softphone.camera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.camera.BaseCamera.FlashState;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

import java.io.File;
import java.util.Date;

public class CameraActivity extends SoftphoneActivity implements View.OnTouchListener, BaseCamera.OnCaptureListener, BaseCamera.FlashStateListener {

    /**
     * MEDIA_TYPE_* select the output file name in getOutputMediaFile. CAMERA_TYPE_* are read from
     * the EXTRA_CAMERA_TYPE intent extra. The result extra EXTRA_FILE_TYPE carries a boolean that
     * is true for video, not one of these ints.
     */
    public static final int MEDIA_TYPE_IMAGE         = 1;
    public static final int MEDIA_TYPE_VIDEO         = 2;
    public static final int CAMERA_TYPE_STILL        = 3;
    public static final int CAMERA_TYPE_VIDEO        = 4;
    public static final String EXTRA_CAMERA_TYPE     ="_camera_type";
    public static final String EXTRA_FILE_PATH       ="_file_path";
    public static final String EXTRA_FILE_TYPE       ="_file_type";

    private static final String EXTRA_CAMERA         ="camera";
    private static final String EXTRA_FLASH          ="flash";
    private static final String IMAGE_FILE_NAME_DEFAULT = "camera.jpg";

    private static final int FLIPPING_DURATION        = 200;

    /**
     * Which capture the current press started. Video makes the touch release stop the recording.
     */
    enum CaptureState {
        Image, Video, None
    }
    /**
     * Blocks a second capture while one is running. Only onCaptureError clears it, because a
     * successful capture finishes the activity.
     */
    private boolean       mIsCapturing;
    private CameraPreview mCameraPreview;
    private ImageView     mCaptureView;
    private View          mCaptureButton;
    private ImageSwitcher mFlashView;
    private ImageView     mSwitchCameraView;
    private FrameLayout   mPreview;
    private View          mRecordingContainer;
    private Chronometer   mRecordingTime;
    private ImageView     mRecordIconView;
    private BaseCamera    mCamera;
    private CaptureState  mCaptureState          = CaptureState.None;

    private Drawable mNormalDrawable;
    private Drawable mPressedDrawable;

    /**
     * Indexed by mCurrentIndex. Index 0 is the rear icon and index 1 the front icon, and an index
     * above 0 opens the front-facing camera.
     */
    private Drawable[] mCameraSwitchDrawables = {
      AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp),
      AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp)
    };

    /**
     * Icon flip halves. Animators 0 and 2 turn the icon away, then 1 and 3 turn it back in with
     * the new image. The listener chains 0 to 1 and 2 to 3.
     */
    private Animator[] mFlipping = {
            AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip1),
            AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip2),
            AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip3),
            AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip4)
    };

    private int  mCurrentIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_screen);
        mCaptureButton      = findViewById(R.id.btn_capture);
        mCaptureView        = (ImageView) findViewById(R.id.capture_view);
        mSwitchCameraView   = (ImageView) findViewById(R.id.camera_switch);
        mFlashView          = (ImageSwitcher) findViewById(R.id.btn_flash);
        mRecordIconView     = (ImageView) findViewById(R.id.recording_icon);
        mRecordingContainer = findViewById(R.id.recording_container);
        mRecordingTime      = (Chronometer) findViewById(R.id.recording_time);

        mCameraPreview      = new CameraPreview(this);
        mPreview            = (FrameLayout) findViewById(R.id.camera_preview);
        mPreview.addView(mCameraPreview);

        Drawable dr = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(dr, AndroidUtil.getColor(R.color.capture_pressed_color));
        mRecordIconView.setImageDrawable(dr);

        // A fresh start uses the rear camera (index 0). A recreated activity keeps the camera that
        // was selected.
        mCurrentIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(EXTRA_CAMERA, 0);
        mSwitchCameraView.setImageDrawable(mCameraSwitchDrawables[mCurrentIndex]);

        // Create an instance of Camera
        mCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                  new CameraApi21(mCameraPreview, mCurrentIndex > 0) :
                  new CameraApi17(mCameraPreview, mCurrentIndex > 0);
        mCamera.setOnCaptureListener(this);
        mCamera.setFlashStateListener(this);
        // The flash state is restored from its saved ordinal. With no saved state, the camera's
        // own current state is applied again.
        mCamera.setFlashState(savedInstanceState == null ? mCamera.getFlashState() : FlashState.values()[savedInstanceState.getInt(EXTRA_FLASH, mCamera.getFlashState().ordinal())]);

        // The switcher builds its views with getImageView, and its in and out animations
        // cross-fade between flash icons.
        mFlashView.setFactory(this::getImageView);
        mFlashView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in));
        mFlashView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out));
        mFlashView.setOnClickListener(v -> handleNextFlash());

        // Two separate mutated copies are needed so that tinting the pressed copy leaves the
        // normal one untouched.
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));

        mCaptureView.setImageDrawable(DrawableUtil.getStateListDrawable(mPressedDrawable, mNormalDrawable));
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));
        mCaptureButton.setOnClickListener(v -> captureImage());

        // Long press records video only when the caller asked for the video camera type. Otherwise
        // the button only takes stills.
        if(getIntent().getIntExtra(EXTRA_CAMERA_TYPE, CAMERA_TYPE_STILL) == CAMERA_TYPE_VIDEO) {
            mCaptureButton.setOnLongClickListener(v -> captureVideo());
        }
        // onTouch returns false, so the button still receives its click and long-click events
        // after the touch handling.
        mCaptureButton.setOnTouchListener(this);
        for(Animator a : mFlipping) {
            a.setTarget(mSwitchCameraView);
            a.setDuration(FLIPPING_DURATION);
            a.addListener(mAnimatorListener);
        }

        mSwitchCameraView.setOnClickListener(v -> onSwitchCameraClicked());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no camera object exists, so onCreate then falls back to the rear
        // camera and the camera's default flash.
        if (mCamera != null) {
            outState.putInt(EXTRA_CAMERA, mCurrentIndex);
            outState.putInt(EXTRA_FLASH, mCamera.getFlashState().ordinal());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press the controls are hidden so they cannot be used during a capture. On release the
        // button zooms back and the icon returns to normal.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateView(v, R.anim.zoom_out);
                mFlashView.setVisibility(View.GONE);
                mSwitchCameraView.setVisibility(View.GONE);
                mCaptureView.setImageDrawable(mPressedDrawable);
                break;
            case MotionEvent.ACTION_UP:
                animateView(v, R.anim.zoom_in);
                mCaptureView.setImageDrawable(mNormalDrawable);
                // Released off the button: no click and no recording follow, so the controls return.
                if (!v.isPressed() && mCaptureState != CaptureState.Video) {
                    // setFlashView rather than a plain VISIBLE, so a camera without flash keeps
                    // its flash button hidden.
                    setFlashView(mCamera.getFlashState());
                    mSwitchCameraView.setVisibility(View.VISIBLE);
                    break;
                }
                // Ignore further touches until a capture error re-registers the listener.
                mCaptureButton.setOnTouchListener(null);
                if (mCaptureState == CaptureState.Video) {
                    // A null file makes the camera stop the running recording.
                    mCamera.recordVideo(null);
                }
                mCaptureState = CaptureState.None;
                break;
        }
        return false;
    }

    private ImageView getImageView() {
        // Factory for the flash switcher's two image views, each filling the switcher and scaled
        // to fit.
        final ImageView imageView = new ImageView(getBaseContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void onCaptureCompleted(File file, boolean isVideo) {
        if (isVideo) {
            mRecordingTime.stop();
            mRecordingContainer.setVisibility(View.GONE);
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
        result.putExtra(EXTRA_FILE_TYPE, isVideo);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCaptureError(boolean isVideo) {
        mCaptureState = CaptureState.None;
        mIsCapturing  = false;
        mCaptureButton.setOnTouchListener(this);
        mRecordingTime.stop();
        AndroidUtil.handler.post(()-> {
            mFlashView.setVisibility(View.VISIBLE);
            mSwitchCameraView.setVisibility(View.VISIBLE);
            mRecordingContainer.setVisibility(View.GONE);
        });

        if (isVideo) {
            finish();
        }
    }

    @Override
    public void onCaptureVideoStart() {
        // Shows the recording timer counting from zero at the moment recording starts.
        mRecordingContainer.setVisibility(View.VISIBLE);
        mRecordingTime.setBase(SystemClock.elapsedRealtime());
        mRecordingTime.start();
    }

    private void captureImage() {
        // A repeat tap while a capture runs is ignored.
        if (mIsCapturing) return;
        mIsCapturing = true;
        mCaptureState = CaptureState.Image;
        mCamera.takePicture(getOutputMediaFile(MEDIA_TYPE_IMAGE));
    }

    private boolean captureVideo() {
        // Returns true even when already capturing, so the long press is always consumed and no
        // click follows it.
        if (!mIsCapturing) {
            mIsCapturing = true;
            mCaptureState = CaptureState.Video;
            mCamera.recordVideo(getOutputMediaFile(MEDIA_TYPE_VIDEO));
        }
        return true;
    }

    private void animateView(View view, int id) {
        // Fill-after keeps the view at the animation's end scale until the next animation replaces
        // it.
        Animation a = AnimationUtils.loadAnimation(this, id);
        view.bringToFront();
        a.setFillAfter(true);
        view.startAnimation(a);
    }

    private void handleNextFlash() {
        // The camera chooses the next state. The icon is updated first and the state is then
        // applied to the camera.
        FlashState flashState = mCamera.getNextFlashState();
        setFlashView(flashState);
        mCamera.setFlashState(flashState);
    }

    private void setFlashView(FlashState flashState) {
        // NOT_SUPPORTED hides the button. OFF and any state other than ON or AUTO show the
        // flash-off icon.
        if (flashState == FlashState.NOT_SUPPORTED) {
            mFlashView.setVisibility(View.GONE);
        } else {
            mFlashView.setVisibility(View.VISIBLE);
            switch (flashState) {
                case ON:
                    mFlashView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
                    break;
                case AUTO:
                    mFlashView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
                    break;
                default:
                    mFlashView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_off));
                    break;
            }
        }
    }

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            // Acts only when a first half ends. It toggles the index (for example 0 to 1), starts
            // the matching second half (1 for front, 3 for rear) and swaps in the new icon as it
            // turns back.
            if(animation == mFlipping[0] || animation == mFlipping[2]) {
                mCurrentIndex = mCurrentIndex == 0 ? 1 : 0;
                mFlipping[mCurrentIndex == 1 ? 1 : 3].start();
                mSwitchCameraView.setImageDrawable(mCameraSwitchDrawables[mCurrentIndex]);
                mSwitchCameraView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    private void onSwitchCameraClicked() {
        // The animation starts from the current index, and the index changes only when the first
        // half ends. The camera switch runs at once, alongside the animation.
        mFlipping[mCurrentIndex == 0 ? 0 : 2].start();
        mCamera.switchCamera();
    }

    private File getOutputMediaFile(int type) {
        File mediaFile = null;
        File mediaStorageDir;
        // For the video camera type, files go into an app-named folder under the external DCIM
        // directory with time-stamped names. A type other than image or video gives null there.
        if(getIntent().getIntExtra(EXTRA_CAMERA_TYPE, CAMERA_TYPE_STILL) == CAMERA_TYPE_VIDEO) {
            mediaStorageDir = new File(
                    new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM),
                    getString(R.string.app_name)
            );
            // Create a media file name
            CharSequence timeStamp = DateFormat.format(AndroidUtil.getString(R.string.media_file_name_formate), new Date());
            mediaStorageDir.mkdirs();
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir, getString(R.string.captured_image_name, timeStamp));
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir, getString(R.string.captured_video_name, timeStamp));
            }
        } else {
            // For still-only use, every capture writes the same fixed file in the root of external
            // storage.
            mediaFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME_DEFAULT);
        }
        return mediaFile;
    }

    @Override
    public void onFlashStateChanged() {
        setFlashView(mCamera.getFlashState());
    }
}
