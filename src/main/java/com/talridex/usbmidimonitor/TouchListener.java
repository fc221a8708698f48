package com.talridex.usbmidimonitor;

import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener {

	final GfxView view;
	TouchListener(GfxView view) {
		this.view = view;
	}
	
	public final boolean onTouch(final View v, final MotionEvent event) {
		try {
	        int action = event.getActionMasked();
	        int x = (int) event.getX();
	        int y = (int) event.getY();
	        
	        switch (action) {
	            case MotionEvent.ACTION_DOWN: {
	            	// Only the first pointer starts a drag.
	            	if (event.getActionIndex() == 0) {
	            		view.anchorX = x;
	            		view.anchorY = y;
	            		view.lastX = x;
		                view.lastY = y;
		                // MOVE events are only handled while dragging is set, so this flag gates
		                // dragging.
		                view.dragging = true;
	            		view.downX = x;
	            		view.downY = y;
	            		// Returning true here is what keeps the following MOVE and UP events
	            		// arriving.
	            		return true;
	            	}
	            	break;
	            }
	
	            case MotionEvent.ACTION_MOVE: {
	            	if (view.dragging) {
	            		if (x != view.lastX || y != view.lastY)
	            		{
	            			// Scroll by one line for each text height dragged
	            			if (y-view.anchorY >= view.textSize)
	            			{
	            				// Dragging down one text height scrolls back by one line, and the
	            				// offset is clamped to -(messages - visibleLines), or to 0 while the
	            				// log is shorter than the view.
	            				view.scrollOffset--;
	            				if (view.scrollOffset < -(USBMIDIMonitorActivity.instance.getLogBuffer().messages.size()-view.visibleLines))
		            				view.scrollOffset = Math.min(0, -(USBMIDIMonitorActivity.instance.getLogBuffer().messages.size()-view.visibleLines));
	            				// The reference y only moves when a step is taken, so slow drags
	            				// add up until a full text height is reached.
	            				view.anchorY = y;
	            				view.invalidate();
	            			}
	            			else if (y-view.anchorY <= -view.textSize)
	            			{
	            				// scrollOffset never rises above 0 here.
	            				if (view.scrollOffset < 0)
	            				{
	            					view.scrollOffset++;
	            					view.invalidate();
	            				}
	            				view.anchorY = y;
	            			}
	            			        			
		        			view.lastX = x;
		                    view.lastY = y;                	
	            		}
	            		else 
	            			return false;
	            	}
	            	break;
	            }
	
	            case MotionEvent.ACTION_UP:
	            // Lifting any pointer ends the drag and clears the stored positions.
	            case MotionEvent.ACTION_POINTER_UP: {
	            	view.dragging = false;
	                view.lastX = -1;
	                view.lastY = -1;
	            }
	        }
		} catch(Exception e) {
			
		}
        
        // Any exception also lands here, so the event is reported as not consumed.
        return false;
    }	
}
