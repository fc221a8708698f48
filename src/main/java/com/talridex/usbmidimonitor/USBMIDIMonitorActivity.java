/*
 * Main screen of the monitor. It builds the log buffer, the drawing view and the USB connection,
 * and wires the toolbar controls and the options menu. MIDI packets reach it as messages that the
 * read thread sends to uiHandler. The settings screen returns through onActivityResult with
 * request code 100, which makes the view reread its preferences. onDestroy releases the USB
 * connection.
 */
package com.talridex.usbmidimonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.talridex.usbhost.UsbMidiConnection;

public class USBMIDIMonitorActivity extends Activity  {
    public static USBMIDIMonitorActivity instance = null;

	/**
	 * Returns the USBMidiMonitor folder on external storage, creating it if it is missing. Returns
	 * null when storage is not mounted. If mkdirs fails, it shows a toast and still returns the
	 * File.
	 */
	static File getLogDirectory() {
		File file = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			file = new File(Environment.getExternalStorageDirectory() + "/USBMidiMonitor");
			if (!file.exists()) {
				if (!file.mkdirs()) {
					ToastHelper.showToast("Creating dir " + file.getAbsolutePath() + " failed!");				
				}
			}	
		}
		else {
			Log.e("Main", "External storage state is NOT mounted");
			
		}
		
		return file;
	}	
	
	/**
	 * Created in onCreate before the view is inflated, since the GfxView constructor sets the
	 * buffer's size limit through applyPreferences.
	 */
	MidiBuffer logBuffer;
	
	public final MidiBuffer getLogBuffer() {
		return logBuffer;
	}
		
	@Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the code used when opening the settings screen, so only that result rereads text
		// size and buffer length.
		switch (requestCode) {
		case 100:
			if (gfxView != null)
				gfxView.applyPreferences();
			break;
		}    	    	
	}
	
	@Override
	public void onBackPressed() {		
		// Back just finishes the activity; the USB link is released in onDestroy.
		finish();
	}
	
	private UsbMidiConnection usbMidi = null;
	
	GfxView gfxView = null;
	
	boolean monitorOn = true;
    
	public final MidiHandler uiHandler = new MidiHandler(this);
    	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	        
        
        // Must come before setContentView: inflating GfxView calls applyPreferences, which reads
        // this field and the buffer through it.
        instance = this;
                
    	logBuffer = new MidiBuffer();
    	 
        setContentView(R.layout.main);        
    	gfxView = (GfxView)findViewById(R.id.canvas);            	
           	        
        // When findDevice has to ask for permission, no interface is chosen yet, so openConnection
        // below shows a toast and returns false.
        usbMidi = new UsbMidiConnection(this, uiHandler);	         
        usbMidi.findDevice();
        // Connects a device the app was started for; the permission path connects in the receiver.
        if (usbMidi.openConnection())
        	usbMidi.startReader();
    			        
        // Each control is optional in the layout; any that are missing are skipped.
        CheckBox monitorOnCheckBox = (CheckBox)findViewById(R.id.monitorOnCheckBox);
        
        if (monitorOnCheckBox != null) {
        	monitorOnCheckBox.setOnCheckedChangeListener(new ToggleListener(this));        	
        }
        
        Button clearButton = (Button)findViewById(R.id.clearButton);
        
        if (clearButton != null) {
        	clearButton.setOnClickListener(new ClearClickListener(this));        	
        }
        
        Button saveButton = (Button)findViewById(R.id.saveButton);
        
        if (saveButton != null) {
        	saveButton.setOnClickListener(new SaveClickListener(this));        	
        }
        
	}    

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
     }

     @Override
     public void onDestroy() {
     	super.onDestroy();        
     	
     	// usbMidi is null only if onCreate stopped before creating it.
     	if (usbMidi != null)
        	usbMidi.disconnect();
     }
 
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
     	// Final with one assignment per branch, so the compiler requires every case to set it
     	// before the switch ends.
     	final boolean result;
     	
        switch (item.getItemId()) {
            case R.id.exitItem:                                
                finish();
                result = true;
                break;
                
            case R.id.settingsItem:
            	
            	Intent preferencesIntent = new Intent(USBMIDIMonitorActivity.this, PrefsActivity.class);
            	// Request code 100 is matched in onActivityResult to reapply the settings.
            	startActivityForResult(preferencesIntent, 100);	
            	
            	result = true;
            	break;
               	           	          
            case R.id.aboutItem : {	               	
            	                	
            	// Stays empty if the package lookup fails; the dialog is shown anyway.
            	String version = "";
            	try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {					
				}
            	String androidVersion = Build.VERSION.RELEASE;
            	String sdk = Build.VERSION.SDK;
            	DisplayMetrics dm = new DisplayMetrics();
            	getWindowManager().getDefaultDisplay().getMetrics(dm);
            	
            	String text = "Version: " + version + "\n\n" +
            					"USB MIDI Monitor is written and copyrighted by:\n" +
            					"(c) 2012 Acme Audio Labs" + "\n\n" +                        
            					"Website: http://www.acme-audio.example" + "\n\n" +                        
            					"System information:\n" +
            					"dpi: " + dm.density + "\n" + 
            					"Width: " + dm.widthPixels + " pixels\n" + 
            					"Height: " + dm.heightPixels + " pixels\n" +
            					"Android version: " + androidVersion + "\n" + 
            					"Android SDK version: " + sdk + "\n";
            	
            	// The text goes into an inflated view so Linkify can turn the web address into a
            	// link; the builder message appears with it.
            	View alertView = LayoutInflater.from(USBMIDIMonitorActivity.instance).inflate(R.layout.bigtextblockview, null);
           		TextView alertTextView = (TextView)alertView.findViewById(R.id.bigtextview);
            	
           		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	alertTextView.setText(text);
            	Linkify.addLinks(alertTextView,  Linkify.WEB_URLS); 
                builder.setView(alertView);
                builder.setMessage("About USB MIDI Monitor");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            	
                result = true;
            	break;
            }
            
            // Unhandled items return false, so the framework can pass them on.
            default:
                result = false;
        }
        return result;
    }
}
