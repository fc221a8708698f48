/*
 * Stand-in for a USB MIDI device, which Robolectric does not have: a UsbDevice with one MIDI
 * streaming interface (class 1, subclass 3) holding a bulk IN and a bulk OUT endpoint, and the bulk
 * IN transfers that the device sends, read by ShadowMidiDeviceConnection.
 */
package com.talridex.usbmidimonitor.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class MidiDeviceStandIn {
	/**
	 * The transfers each device has still to send, by device name.
	 */
	private static final Map<String, BlockingQueue<byte[]>> TRANSFERS = new ConcurrentHashMap<>();

	private MidiDeviceStandIn() {
	}

	/**
	 * A new device under the given name (such as /dev/bus/usb/001/002), with nothing to send yet.
	 */
	public static UsbDevice create(String deviceName) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface midiStreaming = new UsbInterface(1, 0, "MIDI", 1, 3, 0);
		midiStreaming.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {midiStreaming});
		TRANSFERS.put(deviceName, new LinkedBlockingQueue<byte[]>());
		// Device class 0: the class is given by each interface, as on USB MIDI devices.
		return new UsbDevice.Builder(deviceName, 0x1209, 0x0001, 0, 0, 0, "Stand-in", "USB MIDI stand-in",
				"1.0", new UsbConfiguration[] {configuration}, null, false, false, true, false, false)
				.build(new IUsbSerialReader.Default());
	}

	/**
	 * The device sends one bulk IN transfer of the given bytes.
	 */
	public static void send(UsbDevice device, int... bytes) {
		byte[] transfer = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			transfer[i] = (byte) bytes[i];
		TRANSFERS.get(device.getDeviceName()).add(transfer);
	}

	static BlockingQueue<byte[]> transfers(UsbDevice device) {
		return TRANSFERS.get(device.getDeviceName());
	}
}
