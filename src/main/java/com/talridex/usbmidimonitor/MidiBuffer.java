/*
 * Holds a capped, ordered list of received MIDI messages and can append them to a file as readable
 * text. addMessage keeps the list at most maxMessages long by dropping the oldest entry once it is
 * full, and setMaxMessages clears the list whenever the cap changes. saveToFile turns each entry
 * into one line naming the command, channel and data bytes, then reports success or failure with a
 * toast.
 */
package com.talridex.usbmidimonitor;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public final class MidiBuffer {
	public Vector<LogEntry> messages = new Vector<LogEntry>();
	
	/**
	 * Default cap of 256 entries; it changes only through setMaxMessages.
	 */
	private int maxMessages = 0x100;
	
	public final void addMessage(byte header, byte status, byte data1, byte data2, long timeMillis)
	{
		// With a cap of 256 and 256 entries stored, the next message evicts index 0, so the list
		// stays at 256; the last branch runs only if the public list grew past the cap by other
		// means.
		if (messages.size() < maxMessages)
			messages.add(new LogEntry(header,status,data1,data2,timeMillis));
		else if (messages.size() == maxMessages)
		{
			// Remove first one, because reached max
			messages.remove(0);
			
			// Now add new one at last position
			messages.add(new LogEntry(header,status,data1,data2,timeMillis));
		}
		else
		{
			Log.e("MIDIBuffer", "m_messages.size() > m_maxMessages");
		}
	}
	
	public final void setMaxMessages(int maxMessages)
	{
		// Zero, negative or unchanged values are ignored; a real change discards all stored
		// messages rather than trimming them.
		if (maxMessages > 0 && maxMessages != this.maxMessages)
		{
			messages.clear();
			this.maxMessages = maxMessages;
		}		
	}
	
	public final void saveToFile(File input)
	{
		File file = input;
		
		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.v("MIDIbuffer", "Error 1");
				e.printStackTrace();
			}
		}
		
		BufferedWriter write = null;
		try {
			// Opened in append mode, so saving to an existing name adds lines after its old
			// content.
			write = new BufferedWriter(new FileWriter(file, true));
			
			for (int i=0;i<messages.size();i++)
			{
				LogEntry entry = messages.get(i);
				String line;
				
				int header = entry.header;
				int channel = entry.status & 0x0F;
				line = entry.timeText;
				
				// The low nibble of the header picks the message kind: 0x9 gives Note on, and 4 to
				// 7 give the sysex labels.
				int command = header & 0xF;
				
				String what;
				switch(command)
				{
				case 0x8:
					what = "Note off";
					break;
				case 0x9:
					what = "Note on";
					break;
				case 0xA:
					what = "Poly key";
					break;
				case 0xB:
					what = "Control change";
					break;
				case 0xC:
					what = "Program change";
					break;
				case 0xD:
					what = "Channel pressure";
					break;
				case 0xE:
					what = "Pitch bend";
					break;
				case 0xF:
					what = "Single byte";
					break;
				case 4:
					what = "Sysex";
					break;
				case 5:
					what = "Sysex end 1";
					break;
				case 6:
					what = "Sysex end 2";
					break;
				case 7:
					what = "Sysex end 3";
					break;
				default:
					what = "Unknown " + command;
					break;
				}
				
				line += ": " + what;
				
				
				// Non-sysex kinds print a 1-based channel from the status low nibble (status 0x90
				// shows Channel 1), then both data bytes as unsigned values.
				if (command >= 8 || command < 4)
				{
					String ch = Integer.toString(channel+1); 
					line += ", Channel " + ch;
					
					int data1 = entry.data1 & 0xff;					
					String bStr = Integer.toString(data1);
					line += ", " + bStr;
					
					String cStr = Integer.toString(entry.data2 & 0xff);
					line += ", "+ cStr;
					
					// For a control change, data1 indexes the controller name table; the 0xff mask
					// keeps it non-negative.
					if (command == 0xB && data1 >= 0 && data1 < 128)
						line += ", " + GfxView.CC_NAMES[data1];
				}
				else if (command >= 4)
				{
					// Sysex. Show all bytes
					int bStr = entry.status & 0xff;
					String sysExHex = "";
					sysExHex += Integer.toHexString(bStr);
					sysExHex += " ";

					bStr = entry.data1 & 0xff;
					sysExHex += Integer.toHexString(bStr);
					sysExHex += " ";

					bStr = entry.data2 & 0xff;
					sysExHex += Integer.toHexString(bStr);
					sysExHex += " ";

					line += ", " + sysExHex;
				}
				
				write.append(line);
				write.newLine();
				Log.v("MIDIbuffer", line);
			}
			
			write.close();
			
			ToastHelper.showToast("Saved file to " + file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			ToastHelper.showToast("Saving file to " + file.getAbsolutePath() + " failed!");
			if (write != null)
				try {
					write.close();
				} catch (IOException closeError) {
				}
		}
		
		
	}
	

}
