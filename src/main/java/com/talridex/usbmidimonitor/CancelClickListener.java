/*
 * Hides the soft keyboard when the dialog's cancel button is pressed, using the window token of
 * the same EditText the keyboard was shown for.
 */
package com.talridex.usbmidimonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	private final Context context;
	private final EditText m_input;
	private final LogListener m_callback;

	CancelClickListener(Context context, EditText input, LogListener callback)
	{
		this.context = context;
		m_input = input;
		m_callback = callback;
	}
	
    public final void onClick(DialogInterface dialog, int which) {
    	// No file name is read or passed on here, so pressing cancel leaves the log unsaved.
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(
  		      Context.INPUT_METHOD_SERVICE);
  		imm.hideSoftInputFromWindow(m_input.getWindowToken(), 0);
      }
}
