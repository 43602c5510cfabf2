/*
 * Turns pinch-scale events into zoom callbacks. Each onScale step calls callback.onZoom with the
 * zoomState captured at construction, ignoring the detector's scale factor, and returns that
 * result as whether the event was consumed.
 */
package com.Health.WeighIn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ScaleGestureDetector;

@SuppressLint("NewApi") 
public class ZoomGestureDetector extends ScaleGestureDetector {

    public ZoomGestureDetector(Context context, final ZoomState zoomState, final ZoomState.ZoomCallback callback) {
        super(context, new SimpleOnScaleGestureListener( ) {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return callback.onZoom(zoomState);
            }
        });
    }
}
