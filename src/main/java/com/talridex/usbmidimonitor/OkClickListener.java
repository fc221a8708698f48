/*
 * Handles the dialog's confirm button: it reads the typed text, closes the dialog, hands the text
 * to the callback, then hides the soft keyboard.
 */
package com.talridex.usbmidimonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class OkClickListener implements DialogInterface.OnClickListener {
	private final EditText m_input; 
	private final LogListener m_callback;
	private final Context context;

	OkClickListener(EditText input, LogListener callback, Context context)
	{
		m_input = input;
		m_callback = callback;
		this.context = context;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		String logText = m_input.getText().toString();
		dialog.dismiss();
		// With a FileNameReceiver as the callback, this is where saving to a file starts; an empty
		// string is passed on unchanged.
		m_callback.log(logText);
		
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_input.getWindowToken(), 0);
    }	
}
