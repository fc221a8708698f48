/*
 * Handles two broadcasts for the shared UsbMidiConnection: the reply to the permission request
 * that findDevice sends, and device detachment. When permission is granted, it stores the device,
 * picks endpoints, opens the connection and starts the reader, in that order. The order matters
 * because openConnection needs the interface and endpoint that selectEndpoints sets, and
 * startReader needs the UsbRequest that openConnection creates. When the connected device is
 * detached, it shows a toast and finishes the owning activity.
 */
package com.talridex.usbhost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

final class UsbEventReceiver extends BroadcastReceiver {
	final UsbMidiConnection connection;
	
	UsbEventReceiver(UsbMidiConnection connection) {
		super();
		this.connection = connection;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v("USB", "ACTION = " + action);
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            synchronized (this) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A reply without the granted extra counts as a denial, because the default passed
                // here is false.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) 
                {
                	if (dev != null) {		
        				Log.v("USB", "USB Permission granted!");		        				
        				connection.usbDevice = dev;		
        				connection.selectEndpoints();
        				if (connection.openConnection()) 
        					connection.startReader();
        			}  
                }
                else 
                {
                	Log.d("USB", "permission denied for device " + dev);
                } 
            }
        } else {
        	if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        		Log.v("USB", "DETACH!!!");
        		UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        		// A detach of any other device is ignored. Before a device is stored, the stored
        		// value is null and equals returns false.
        		if (dev != null && dev.equals(connection.usbDevice))
        		{
        			Toast.makeText(connection.activity, "MIDI device disconnected!", Toast.LENGTH_SHORT).show();        			
        			connection.activity.finish();        			
        		}    			
        	}        	
        }
	}
}
