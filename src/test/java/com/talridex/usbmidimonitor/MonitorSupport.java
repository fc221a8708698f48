/*
 * Bridges the app's background reader and Robolectric's paused main looper. It sleeps in 10 ms
 * steps and runs the looper's queued tasks, so posted log updates take effect.
 */
package com.talridex.usbmidimonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Waits for what the monitor's reader posts.
 */
final class MonitorSupport {
	private MonitorSupport() {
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
		// isIdle stays true until the reader posts; after 500 tries the looper runs anyway, so a
		// test that expects nothing still continues.
		for (int tries = 0; tries < 500 && shadowOf(Looper.getMainLooper()).isIdle(); tries++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
