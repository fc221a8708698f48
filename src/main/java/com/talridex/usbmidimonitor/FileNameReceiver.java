/*
 * Receives the file name typed into the save dialog and appends the activity's log buffer to that
 * file inside the log directory.
 */
package com.talridex.usbmidimonitor;

import android.util.Log;

import java.io.File;

final class FileNameReceiver implements LogListener {

		final SaveClickListener owner;
	
	    FileNameReceiver(SaveClickListener owner)
	    {
	    	this.owner = owner;
	    }
	    
		public final void log(String message) {
	    	// An empty name saves nothing, so confirming a blank field does nothing.
	    	if (message.length() > 0)
	    	{
       			File outfile = new File(USBMIDIMonitorActivity.getLogDirectory(), message);
       			Log.v("Dump", outfile.getAbsolutePath());

       			owner.activity.logBuffer.saveToFile(outfile);
	    	}
		}
		
	}
