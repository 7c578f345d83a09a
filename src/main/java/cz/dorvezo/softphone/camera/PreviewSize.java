package cz.dorvezo.softphone.camera;

/**
 * Size of the camera preview stream, which CameraPreview keeps to measure itself to its ratio.
 */
public class PreviewSize {
    private final int mWidth;
    private final int mHeight;

    public PreviewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
