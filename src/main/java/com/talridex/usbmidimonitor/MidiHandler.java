/*
 * Turns each incoming message bundle into a log entry and redraws the view. The activity is held
 * weakly, so messages that arrive after it is gone are dropped, as are any received while
 * monitoring is switched off.
 */
package com.talridex.usbmidimonitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MidiHandler extends Handler {
	private final WeakReference<USBMIDIMonitorActivity> activityRef;
	
	MidiHandler(USBMIDIMonitorActivity activity)
	{
		activityRef = new WeakReference<USBMIDIMonitorActivity>(activity);
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		USBMIDIMonitorActivity activity = activityRef.get();
		if (activity != null)
		{		
			if (activity.monitorOn)
			{
				Bundle bundle = msg.getData();
				// Keys D1 to D4 carry the four bytes in the order addMessage expects.
				byte header = bundle.getByte("D1");
				byte status = bundle.getByte("D2");
				byte data1 = bundle.getByte("D3");
				byte data2 = bundle.getByte("D4");
				// T is the receive time in milliseconds.
				long timeMillis = bundle.getLong("T");
				
				activity.logBuffer.addMessage(header, status, data1, data2, timeMillis);
				if (activity.gfxView != null)
				{				
					activity.gfxView.invalidate();					
				}
			}
		}
	}
}
