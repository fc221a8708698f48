/*
 * Gives the file name field focus and opens the soft keyboard for it as soon as the dialog becomes
 * visible.
 */
package com.talridex.usbmidimonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowListener implements DialogInterface.OnShowListener {
	private final Context context;
	private final EditText m_input; 
	
	ShowListener(EditText input, Context context)
	{
		m_input = input;
		this.context = context;
	}
	
	public final void onShow(DialogInterface dialog) {
		// Focus comes first, because showSoftInput acts on the view that receives input.
		m_input.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
  		      Context.INPUT_METHOD_SERVICE);
  		imm.showSoftInput(m_input, 0);
  	}	
}
