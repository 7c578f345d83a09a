/*
 * TextureView that receives its own surface texture events and passes them on to one
 * OnTextureStateListener. This lets a camera wait for a drawable surface before it starts a
 * preview. After setPreviewSize the view re-measures itself to keep that size's aspect ratio,
 * stretching past the offered space in one dimension instead of leaving bars.
 */
package cz.dorvezo.softphone.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {

    private OnTextureStateListener mOnTextureStateListener;
    private boolean mMirror;
    private PreviewSize mPreviewSize;

    public PreviewSize getPreviewSize() {
        return mPreviewSize;
    }

    public void setMirror(boolean mirror) {
        this.mMirror = mirror;
    }

    public void setOnTextureStateListener(OnTextureStateListener listener) {
        this.mOnTextureStateListener = listener;
    }

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view is its own surface listener, so every texture event goes through the forwarding
        // methods below.
        setSurfaceTextureListener(this);
    }

    public void setPreviewSize(int width, int height) {
        mPreviewSize = new PreviewSize(width, height);
        // requestLayout makes the new ratio take effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int resultWidth  = MeasureSpec.getSize(widthMeasureSpec);
        int resultHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mPreviewSize == null) {
            setMeasuredDimension(resultWidth, resultHeight);
        } else {
            // Compares the view's height/width against the preview's width/height, matching a
            // landscape camera size to a portrait view. Example: a 640x480 preview (ratio 1.333)
            // in a 1080x1920 view has 1.777 > 1.333, so it measures 1440x1920.
            double ratio = (double) mPreviewSize.getWidth() / mPreviewSize.getHeight();
            if((double)resultHeight/resultWidth > ratio) {
                setMeasuredDimension((int) (resultHeight / ratio), resultHeight);
            } else {
                setMeasuredDimension(resultWidth, (int) (resultWidth * ratio));
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if(mOnTextureStateListener != null) {
            mOnTextureStateListener.onTextureAvailable(this, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if(mOnTextureStateListener != null) {
            mOnTextureStateListener.onTextureSizeChanged(this, width, height);
        }
        // Re-measures so the aspect-ratio sizing follows the new surface size.
        requestLayout();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if(mOnTextureStateListener != null) {
            mOnTextureStateListener.onTextureDestroyed(this);
        }
        // Returning false means the view does not release the texture here, under TextureView's
        // contract.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public interface OnTextureStateListener {
        void onTextureAvailable(CameraPreview preview, int width, int height);
        void onTextureSizeChanged(CameraPreview preview, int width, int height);
        void onTextureDestroyed(CameraPreview preview);
    }
}
