/*
 * Stores one received packet's four bytes unchanged and turns its millisecond receive time into
 * text once, when the entry is built.
 */
package com.talridex.usbmidimonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One logged USB-MIDI packet: the header byte, status and two data bytes, and the receive time as
 * hours:minutes:seconds:milliseconds.
 */
final class LogEntry {
	/**
	 * Only used on the UI thread, where MidiBuffer adds entries.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss:SSS");

	final byte header;
	final byte status;
	final byte data1;
	final byte data2;
	final String timeText;

	LogEntry(byte header, byte status, byte data1, byte data2, long timeMillis) {
		this.header = header;
		this.status = status;
		this.data1 = data1;
		this.data2 = data2;
		// SSS pads milliseconds to three digits, so 13:04:05 plus 67 ms gives 13:04:05:067.
		timeText = TIME_FORMAT.format(new Date(timeMillis));
	}
}
