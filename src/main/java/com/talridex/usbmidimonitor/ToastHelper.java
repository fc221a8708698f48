/*
 * Shows a long toast from any thread by posting it to the activity's UI thread.
 */
package com.talridex.usbmidimonitor;

public final class ToastHelper {
	
	public static void showToast(String message)
	{
		USBMIDIMonitorActivity.instance.runOnUiThread(new ToastMessage(message));
	}
	
}
