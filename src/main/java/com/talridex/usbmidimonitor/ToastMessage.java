/*
 * Runnable that shows its stored message as a long toast, with the activity as context.
 */
package com.talridex.usbmidimonitor;

import android.widget.Toast;

final class ToastMessage implements Runnable {
	private final String message;
	
	ToastMessage(String message)
	{
		this.message = message;
	}
	
	public final void run()
	{
		Toast.makeText(USBMIDIMonitorActivity.instance, message,
				Toast.LENGTH_LONG).show();
	}
}
