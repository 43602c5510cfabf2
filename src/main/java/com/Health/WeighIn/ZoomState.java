/*
 * Wraps a ScaleGestureDetector so that a ZoomCallback can read each pinch step's scale factor and
 * focus x. setDetector must bind a detector before the getters report the gesture. Until then the
 * getters return the neutral values 1 and 0.
 */
package com.Health.WeighIn;

import android.view.ScaleGestureDetector;

/**
 * The pinch state handed to a {@link ZoomCallback} at each scale step: the scale factor of the
 * step and the x of its focus, read from the detector this state is bound to.
 */
public class ZoomState {

    /** Receives each scale step; returns true once the step has been applied. */
    public interface ZoomCallback {
        boolean onZoom(ZoomState state);
    }

    /**
     * Set only through the package-private setter. While it is null, both getters fall back to
     * their neutral values instead of throwing.
     */
    private ScaleGestureDetector detector;

    /** Binds the detector whose gesture this state reports. */
    void setDetector(ScaleGestureDetector detector) {
        this.detector = detector;
    }

    /** Scale change since the last applied step: above 1 spreads the fingers, 1 without a detector. */
    public float getScaleFactor() {
        return detector == null ? 1f : detector.getScaleFactor();
    }

    /** X of the gesture's focus in view pixels, 0 without a detector. */
    public float getFocusX() {
        return detector == null ? 0f : detector.getFocusX();
    }
}
