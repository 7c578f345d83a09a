// Stand-in for the maker's util library: tells a view's single tap, double tap and long press apart.
package cz.dorvezo.util;

import android.view.MotionEvent;
import android.view.View;

public class GestureDetector {

    public interface GestureListener {
        void onClick(View view);

        void onDoubleClick(View view);

        boolean onLongClick(View view);
    }

    private final GestureListener mListener;

    public GestureDetector(String name, GestureListener listener) {
        mListener = listener;
    }

    /**
     * Touches go through android's gesture detector: a single tap fires after the double-tap
     * timeout passes without a second tap, a second tap in time is a double click, a long press a
     * long click. The touch listener consumes the events, so a double tap does not also produce
     * clicks; a plain performClick() / performLongClick() (accessibility) still reaches the listener.
     */
    public void setToView(final View view) {
        final android.view.GestureDetector detector = new android.view.GestureDetector(view.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        mListener.onClick(view);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        mListener.onDoubleClick(view);
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        mListener.onLongClick(view);
                    }
                });
        view.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
            }
            return true;
        });
        view.setOnClickListener(mListener::onClick);
        view.setOnLongClickListener(mListener::onLongClick);
    }
}
