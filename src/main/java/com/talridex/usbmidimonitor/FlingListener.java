/*
 * Turns a vertical fling into a scroll speed stored on the view, then starts the view's repeating
 * redraw task through the activity's UI handler; the other gesture callbacks do not act.
 */
package com.talridex.usbmidimonitor;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener implements GestureDetector.OnGestureListener {

	final GfxView view;
	
    public FlingListener(GfxView view) {
		this.view = view;
	}

	public final boolean onDown(MotionEvent event) {
        return false;
    }
	
	public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		
		// Speed is in text lines per second: a 3000 px/s fling with textSize 30 gives 100, and a
		// negative velocity gives a negative speed.
		view.flingSpeed = (int)(velocityY / view.textSize);
		
		// The first frame runs after frameDelay ms.
		USBMIDIMonitorActivity.instance.uiHandler.postDelayed(view.invalidator, view.frameDelay);
		
		return true;
	}

    public final void onLongPress(MotionEvent event) {
    }

    public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return true;
    }

    public final void onShowPress(MotionEvent event) {
    }

    public final boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
}
