/*
 * Copies the toggle's checked state into the activity's monitorOn flag, which MidiHandler checks
 * before logging each incoming message.
 */
package com.talridex.usbmidimonitor;

import android.widget.CompoundButton;

final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
	final USBMIDIMonitorActivity activity;
	
	ToggleListener(USBMIDIMonitorActivity activity){
		this.activity = activity;
	}
	
	public final void onCheckedChanged(CompoundButton button,
			boolean isChecked) {
		activity.monitorOn = isChecked;
   }
}
