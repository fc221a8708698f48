package com.talridex.usbhost;

import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;

/**
 * Reader loop. Gathers bulk input into 4-byte packets and posts each channel-message packet to the
 * handler, stamped with the receive time.
 */
final class MidiReadTask implements Runnable {
    final UsbMidiConnection connection;
    
    MidiReadTask(UsbMidiConnection connection) {
    	this.connection = connection;
    }
    
	@Override
	public final void run() {
		try {
			// Read thread
			connection.reading = true;
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		    int bufferSize = 64;
			int copyBufferSize = 128;
			byte[] buffer = new byte[bufferSize];
			byte[] bufferCp = new byte[copyBufferSize];
			// bufferCp holds at most 3 carried-over bytes plus one 64-byte read, so 128 bytes
			// never overflows.
			byte[] bufferAlignedCp = new byte[copyBufferSize];
			int offset = 0;
			Log.v("USB", "m_midiThreadRunning");
			while (connection.reading) {
				try {
					// Read from bulk input endpoint
					int readBytes = connection.usbConnection.bulkTransfer(connection.inEndpoint, buffer, bufferSize, 0);
					if (readBytes > 0) {						
												
						long timeStampMillis = System.currentTimeMillis();
						// Copy data to larger buffer first
						System.arraycopy(buffer, 0, bufferCp, offset, readBytes);
						offset += readBytes;					
						// Real length of the data that we can handle
						if (offset >= 4) {
							// Example: 2 carried-over bytes plus a 7-byte read give offset 9,
							// realLength 8 and 1 byte kept for the next read.
							int realLength = (offset / 4) * 4;
							// Copy an array of full MIDI messages (in 4 byte chunks)
							System.arraycopy(bufferCp, 0, bufferAlignedCp, 0, realLength);
							// Determine leftovers
							int leftOvers = offset - realLength;
							if (leftOvers > 0) {
								// Copy leftovers for next read (can only be less than 4 bytes)
								System.arraycopy(bufferCp, realLength, bufferCp, 0, leftOvers);
							}
							
							offset = leftOvers;
												
							// Pass each channel message on to the handler
							if (connection.handler != null) {
								for (int cnt = 0; cnt < realLength / 4; cnt++) {
									Message msg = connection.handler.obtainMessage();
									Bundle bundle = new Bundle();		
									
									int messageType = bufferAlignedCp[cnt * 4] & 0xf;
									// Only packets whose low nibble is 8 to 14 are posted; all
									// others are dropped here.
									if (messageType >= 8 && messageType <= 14) {
										bundle.putByte("D1", bufferAlignedCp[cnt * 4]);								
										bundle.putByte("D2", bufferAlignedCp[cnt * 4 + 1]);							
										bundle.putByte("D3", bufferAlignedCp[cnt * 4 + 2]);							
										bundle.putByte("D4", bufferAlignedCp[cnt * 4 + 3]);										
										bundle.putLong("T", timeStampMillis);
										msg.setData(bundle);								
										connection.handler.sendMessage(msg);
									}									
								}								
							}
						}										
					}												
				} catch (Exception e) {
					Log.e("USB", "EXCEPTION: " + e.toString());
					// Any exception ends the thread, and nothing here restarts it.
					break;
				}
			}
		} catch (Exception e) {
			Log.e("Main", "MIDI thread throwed exception: " + e.getMessage());
		}			
	}
}
