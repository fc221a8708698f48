/*
 * Empties the activity's shared log buffer and redraws the graphics view so the cleared list shows
 * at once; each step is skipped while its target is still null.
 */
package com.talridex.usbmidimonitor;

import android.view.View;

final class ClearClickListener implements View.OnClickListener {
	final USBMIDIMonitorActivity activity;
	
	ClearClickListener(USBMIDIMonitorActivity activity){
		this.activity = activity;
	}
	
	public final void onClick(View v) {
       if (activity.logBuffer != null)
       {
    	   activity.logBuffer.messages.clear();
       }
           
       if (activity.gfxView != null)
       {
    	   activity.gfxView.invalidate();	       	
       }
   }
}
