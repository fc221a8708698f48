/*
 * Opens a dialog asking for a file name when the save button is pressed, and wires its confirm,
 * cancel and show events to small listener classes. Confirming passes the name through
 * FileNameReceiver, which writes the activity's log buffer to that file.
 */
package com.talridex.usbmidimonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

final class SaveClickListener implements View.OnClickListener {
	final USBMIDIMonitorActivity activity;
	
	SaveClickListener(USBMIDIMonitorActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(View v) {
	    // Without a log buffer there is nothing to save, so no dialog opens.
	    if (activity.logBuffer != null)
	    {
	    	{
	    		Context context = USBMIDIMonitorActivity.instance;
	    		LogListener callback = new FileNameReceiver(this);
	    		EditText input = new EditText(context);
	         	// The visible-password variation gives a plain text keyboard without suggestions.
	         	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	         	input.setText("");
	        	// Adjust-pan shifts the window so the focused field stays visible when the
	        	// keyboard appears.
	        	USBMIDIMonitorActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	        	AlertDialog.Builder alert = new AlertDialog.Builder(context);

	    	    alert.setTitle("Enter file name");
	    	    alert.setView(input);
	    	    alert.setPositiveButton(android.R.string.ok, new OkClickListener(input, callback, context));
	    	    alert.setNegativeButton(android.R.string.cancel, new CancelClickListener(context, input, callback));
	    	    
	    	    AlertDialog dialog = alert.create();
	    	    // Focus and the keyboard are requested only once the dialog is shown, because the
	    	    // field has no window before then.
	    	    dialog.setOnShowListener(new ShowListener(input, context));
	    	    dialog.show();	    	
	    	}
	    }
   }
}
