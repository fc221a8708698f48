package com.talridex.usbmidimonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the monitor as Android does for a plugged-in device, and waits for what its reader posts.
 */
final class MonitorSupport {
	private MonitorSupport() {
	}

	static ActivityController<USBMIDIMonitorActivity> startAttached(UsbDevice device) {
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
		return Robolectric.buildActivity(USBMIDIMonitorActivity.class, attached).setup();
	}

	/**
	 * Handles the reader's posts until the log holds count entries, for five seconds at most.
	 */
	static void awaitLog(USBMIDIMonitorActivity activity, int count) throws InterruptedException {
		for (int tries = 0; tries < 500 && activity.logBuffer.messages.size() < count; tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, activity.logBuffer.messages.size());
	}

	/**
	 * Waits, for five seconds at most, until the reader has posted, and handles that post.
	 */
	static void awaitPost() throws InterruptedException {
		for (int tries = 0; tries < 500 && shadowOf(Looper.getMainLooper()).isIdle(); tries++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
