/*
 * Callback that receives one text line to be logged.
 */
package com.talridex.usbmidimonitor;

public interface LogListener {
	public void log(String message);
}
