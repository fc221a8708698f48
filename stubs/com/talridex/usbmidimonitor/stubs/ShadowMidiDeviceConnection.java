/*
 * Stand-in for the USB MIDI device's side of a UsbDeviceConnection under Robolectric: a bulk IN
 * transfer returns the next transfer that MidiDeviceStandIn was given to send. Robolectric's own
 * shadow writes the reader's buffer to a pipe instead, so it can't stand for a device that sends.
 */
package com.talridex.usbmidimonitor.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowMidiDeviceConnection extends ShadowUsbDeviceConnection {
	@RealObject
	private UsbDeviceConnection realConnection;

	private volatile boolean closed = false;

	/**
	 * Waits briefly for the device's next transfer: returns its length, 0 when there is none yet,
	 * and -1 once the connection is closed.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// Unlike UsbDeviceConnection, the endpoint and timeout arguments are ignored: every call
		// polls the device's queue for a fixed 10 ms, even for an OUT endpoint.
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		try {
			byte[] transfer = MidiDeviceStandIn.transfers(device).poll(10, TimeUnit.MILLISECONDS);
			if (closed)
				return -1;
			if (transfer == null)
				return 0;
			int count = Math.min(length, transfer.length);
			System.arraycopy(transfer, 0, buffer, 0, count);
			return count;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	@Implementation
	protected void close() {
		closed = true;
	}
}
