/*
 * Owns the USB side of the MIDI link: it finds a device, chooses its streaming interface and bulk
 * endpoints, opens and claims it, and runs MidiReadTask on a thread of its own. Fields that are
 * not private are shared with UsbEventReceiver and MidiReadTask in this package. The call order is
 * findDevice (which calls selectEndpoints), then openConnection, then startReader. When permission
 * must be asked first, the receiver repeats the last three steps once it is granted. disconnect
 * stops the read loop and releases the request, the interface and the connection.
 */
package com.talridex.usbhost;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

public final class UsbMidiConnection {

	/**
	 * Set from the launch intent, or later by the receiver once permission is granted; null means
	 * no device yet.
	 */
	UsbDevice usbDevice = null;
	/**
	 * The first interface with subclass 3 that selectEndpoints finds; openConnection will not open
	 * without it.
	 */
	private UsbInterface usbInterface = null;
	UsbDeviceConnection usbConnection = null;
	/**
	 * Set only when openConnection gets through every step; startReader treats a non-null value as
	 * the sign that the device is ready.
	 */
	private UsbRequest usbRequest = null;
	
	@SuppressWarnings("unused")
	private ArrayList<UsbEndpoint> inputEndpoints = new ArrayList<UsbEndpoint>();
	@SuppressWarnings("unused")
	private ArrayList<UsbEndpoint> outputEndpoints = new ArrayList<UsbEndpoint>();
	/**
	 * The last bulk IN endpoint of the chosen interface; MidiReadTask reads from it and the
	 * UsbRequest is initialized on it.
	 */
	UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	
	private Thread readerThread = null;
	/**
	 * Volatile because disconnect clears it on one thread while the read loop polls it on another.
	 */
	volatile boolean reading = false;
	Activity activity;
	/**
	 * The read thread sends it one message per channel-voice packet, with the four bytes and a
	 * timestamp.
	 */
	Handler handler = null;
	
	private final BroadcastReceiver usbReceiver = new UsbEventReceiver(this);
	
	/**
	 * Registers only for detach here; findDevice registers the receiver again for the permission
	 * action when it has to ask for access.
	 */
	public UsbMidiConnection(Activity activity, Handler handler) {
		this.activity = activity;		
		this.handler = handler;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(usbReceiver, filter);
	}	
	
	/**
	 * Scans interfaces in order and stops at the first one with subclass 3, keeping its last bulk
	 * IN and last bulk OUT endpoints. With no device, or no such interface, nothing changes.
	 * Example: interface 0 with subclass 1 is skipped, interface 1 with subclass 3 is taken, and
	 * interface 2 is never looked at.
	 */
	final void selectEndpoints() {
		if (usbDevice != null) {
			int interfaceCount = usbDevice.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				UsbInterface iface = usbDevice.getInterface(i);
				if (iface.getInterfaceSubclass() == 3) 
				{                    					
					usbInterface = iface;
					for (int j = 0; j < iface.getEndpointCount(); j++) {
						UsbEndpoint endPoint = iface.getEndpoint(j);								
	
						if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endPoint.getDirection() == UsbConstants.USB_DIR_IN) {													
							inputEndpoints.add(endPoint);
							inEndpoint = endPoint;
						} else if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {									
							outputEndpoints.add(endPoint);
							outEndpoint = endPoint;
						}						
					}

					return;
				}
			}
		}
	}
	
	/**
	 * Uses the device from the launching intent if there is one; otherwise it asks permission for
	 * a matching attached device and the answer arrives at the receiver. selectEndpoints runs at
	 * the end either way, but it does nothing while usbDevice is still null.
	 */
	public final void findDevice() {
		usbDevice = activity.getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);						        
        if (usbDevice == null) {        
        	UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);                 
        	PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        	IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        	// The receiver has to be registered for the permission action before the request is
        	// sent, or the reply broadcast would reach no listener here.
        	activity.registerReceiver(usbReceiver, filter);
        	for (Map.Entry<String, UsbDevice> entry : manager.getDeviceList().entrySet()) {
	    		UsbDevice dev = entry.getValue();
	    								    		
	    		if (dev != null)
	    		{				    			
	    			int deviceClass = dev.getDeviceClass();
	    			Log.v("USB", "deviceClass = " + deviceClass + ", dev.getVendorId() = " + dev.getVendorId());
	    			// A device passes if it is an audio device with subclass 3, has the
	    			// per-interface, misc or vendor-specific class, or has one of the four listed
	    			// vendor IDs.
	    			if ((deviceClass == UsbConstants.USB_CLASS_AUDIO && dev.getDeviceSubclass() == 3) 
	    					|| deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE
	    					|| deviceClass == UsbConstants.USB_CLASS_MISC
	    					|| deviceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
	    					|| dev.getVendorId() == 0x499 // Yamaha
	    					|| dev.getVendorId() == 0x582 // Roland
	    					|| dev.getVendorId() == 0x7fd
	    					|| dev.getVendorId() == 0x41e // Creative
	    					) {
	    				manager.requestPermission(dev, permissionIntent);
	    				// Only one permission request is made: for the first matching device in
	    				// the map's iteration order.
	    				break;
	    			}
	    		}	    		
	    	}			        	
        } else {        	
        	Toast.makeText(activity, "m_midiDevice != null", Toast.LENGTH_SHORT).show();        	
        }
        
        selectEndpoints();
	}
	
    /**
     * Succeeds only when every step works: open the device, claim the interface, then initialize a
     * UsbRequest on the IN endpoint. Each failure shows a toast and returns false. A failed claim
     * also closes the connection and clears usbConnection.
     */
    public final boolean openConnection() {
    	boolean success = false;
    	
        if (usbDevice != null && usbInterface != null) {
	         UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
	         usbConnection = manager.openDevice(usbDevice);
	         
	         if (usbConnection != null) {
	        	 // Passing true forces the claim, detaching any kernel driver bound to the
	        	 // interface.
	        	 if (usbConnection.claimInterface(usbInterface, true)) {		        
	        		 if (inEndpoint != null)
	        		 {
	        			 usbRequest = new UsbRequest();
	        			 if (usbRequest.initialize(usbConnection, inEndpoint))
	        				 {
	        			 		Toast.makeText(activity, "MIDI initialized!", Toast.LENGTH_SHORT).show();
	        			 		success = true;
	        				 }
	        			 else
	        			 {
	        				 usbRequest = null; 
	        				 Toast.makeText(activity, "Failed to initialize UsbRequest!", Toast.LENGTH_SHORT).show();
	        			 }
	        		 }
	        		 else 
	        		 {
	        			 Toast.makeText(activity, "m_currentMidiInEndPoint is null!", Toast.LENGTH_SHORT).show();
	        		 }
	        	 }
	        	 else {
	        		 usbConnection.close();
	        		 usbConnection = null;
	        		 Toast.makeText(activity, "Could not claim MIDI interface!", Toast.LENGTH_SHORT).show();
	        	 }
	         } else {
	        	 Toast.makeText(activity, "Failed to open MIDI device!", Toast.LENGTH_SHORT).show();
	         }
        }
        else {
        	Toast.makeText(activity, "No MIDI connection!", Toast.LENGTH_SHORT).show();
        }     
        
        return success;
    }
    
    /**
     * Clearing reading first lets the read loop stop at its next check. The request is closed, and
     * the interface released, before the connection itself is closed.
     */
    public final void disconnect() {
    	reading = false;
 
    	if (activity != null && usbReceiver != null) {
    		activity.unregisterReceiver(usbReceiver);
    	}    	
    	
    	if (usbRequest != null)
    		usbRequest.close();
    	
    	if (usbConnection != null) {
    		if (usbInterface != null)
    			usbConnection.releaseInterface(usbInterface);
    		
    		usbConnection.close();    		
    	}
    }
    
    /**
     * Does nothing unless openConnection succeeded, since only then is usbRequest set; each call
     * starts a new thread.
     */
    public final void startReader() {    	    	
    	if (usbRequest != null) {
    		MidiReadTask task = new MidiReadTask(this);
    		readerThread = new Thread(task);
    		readerThread.start();
    	}	
    }
    
}
