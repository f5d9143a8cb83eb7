/*
 * Turns raw touches on one view into three actions: a confirmed single tap calls the click
 * listener with that view, a double tap jumps between the zoom limits, and a pinch scales in
 * throttled steps through a caller-supplied ZoomController. Each event first goes to an optional
 * extra touch listener, whose result is ignored, and then to a ScaleGestureDetector and a
 * GestureDetector.
 */
package co.com.fentator.commons.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import co.com.fentator.commons.util.Logger;

public class ScaleAndClickListener implements View.OnTouchListener {


    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private View.OnClickListener clickListener;

    private View.OnTouchListener touchListener;

    private ZoomController zoomController;

    private View view;

    public ScaleAndClickListener(View v, final ZoomController zoomController, View.OnClickListener clickListener) {
        this(v,zoomController,clickListener,null);
    }

    /**
     * The click listener and the extra touch listener may be null; both detectors are built from
     * the view's context.
     */
    public ScaleAndClickListener(View v, final ZoomController zoomController, View.OnClickListener clickListener,View.OnTouchListener touchListener) {
        this.view = v;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.zoomController = zoomController;
        scaleDetector = new ScaleGestureDetector(v.getContext(), new ScaleListener(zoomController));
        gestureDetector = new GestureDetector(v.getContext(), gestureListener);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (clickListener != null) {
                clickListener.onClick(ScaleAndClickListener.this.view);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoomController == null ) {
                return false;
            }

            // Jumps to whichever limit is farther from the current scale. With min 1, max 4 and
            // scale 1.5, the gap to min (0.5) is smaller, so the scale becomes 4. At scale 3 it
            // becomes 1, and an exact tie goes to min.
            if (zoomController.getScale() - zoomController.getMinZoom() < zoomController.getMaxZoom()-zoomController.getScale()) {
                zoomController.setScale(zoomController.getMaxZoom());
            } else {
                zoomController.setScale(zoomController.getMinZoom());
            }
            return true;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.verbose("ScaleAndClickListener","ScaleAndClickListener onTouch");
        if(this.touchListener != null){
            this.touchListener.onTouch(v,event);
        }

        // The scale detector runs in its own statement so it sees every event, even when the
        // gesture detector reports the event as handled.
        boolean scaleEvent = scaleDetector.onTouchEvent(event);
        boolean gestureEvent = gestureDetector.onTouchEvent(event) || scaleEvent;

        // Move events are never reported as consumed
        if(event.getAction()==MotionEvent.ACTION_MOVE){
            return false;
        }else{
            return gestureEvent;
        }

    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private ZoomController zoomController;
        private long lastScaleTime;

        public ScaleListener(ZoomController zoomController) {
            this.zoomController = zoomController;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long now = System.currentTimeMillis();
            // Throttles updates to at most one per 100 ms. Returning false tells the detector the
            // event was not consumed, so the scale factor keeps accumulating across skipped events
            // until the next accepted one.
            if (now < lastScaleTime + 100) {
                return false;
            }
            lastScaleTime = now;

            float desiredZoom = detector.getScaleFactor() * zoomController.getScale();
            // Clamped to the controller's range: a factor of 1.2 at scale 2 with max 2 gives 2.4,
            // which is stored as 2.
            desiredZoom = Math.max(zoomController.getMinZoom(), Math.min(desiredZoom, zoomController.getMaxZoom()));

            zoomController.setScale(desiredZoom);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Passes the current scale to the controller once more when the pinch ends.
            zoomController.setScale(zoomController.getScale());
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting the clock here means the first onScale within 100 ms of the pinch start is
            // skipped.
            lastScaleTime = System.currentTimeMillis();
            return true;
        }

    }

    /**
     * Implemented by the owner of the zoomable content; the listener reads the scale and its
     * limits and writes each new scale back.
     */
    public interface ZoomController {
        float getScale();

        void setScale(float zoom);

        float getMinZoom();

        float getMaxZoom();
    }

}
