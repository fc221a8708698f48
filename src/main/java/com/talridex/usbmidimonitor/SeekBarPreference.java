/*
 * An integer preference edited in a dialog that holds a message, a large value label and a seek
 * bar. The constructor reads the message, label suffix, default and maximum from standard
 * android-namespace attributes. onCreateDialogView builds the views and loads the stored value,
 * and onBindDialogView applies the range and position again. Each progress change updates the
 * label, saves the value and notifies the change listener at once, without waiting for the dialog
 * buttons.
 */
package com.talridex.usbmidimonitor;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar seekBar;
	private TextView valueView;
	private TextView messageView;
	/**
	 * The current value, loaded from storage or the default by onSetInitialValue and again by
	 * onCreateDialogView.
	 */
	private int value = 0;
	private String suffix;
	private Context context;
	private String dialogMessage;
	private int defaultValue;
	private int maxValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
		// The android:text attribute serves as a suffix after the number; for example, value 20
		// with suffix px shows 20px.
		suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",	"text");
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		// The maximum is 100 when the attribute is absent; the bar always starts at 0.
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}
	
	  @Override
      protected void onBindDialogView(View v) {
            super.onBindDialogView(v);
            seekBar.setMax(maxValue);
            seekBar.setProgress(value);            
      }
	  
	  @Override
	protected View onCreateDialogView() {
          LinearLayout.LayoutParams params;
          LinearLayout layout = new LinearLayout(context);
          layout.setOrientation(LinearLayout.VERTICAL);
          layout.setPadding(6,6,6,6);

          messageView = new TextView(context);
          if (dialogMessage != null)
                messageView.setText(dialogMessage);
          
          layout.addView(messageView);

          valueView = new TextView(context);
          valueView.setGravity(Gravity.CENTER_HORIZONTAL);
          valueView.setTextSize(32);
          params = new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.FILL_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT);
          layout.addView(valueView, params);

          seekBar = new SeekBar(context);
          // The value label is created before the listener is attached, because onProgressChanged
          // writes to it.
          seekBar.setOnSeekBarChangeListener(this);
          layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          
          // The stored value is read again each time the dialog is built, so the dialog opens at
          // the saved position.
          if (shouldPersist())
                value = getPersistedInt(defaultValue);

          seekBar.setMax(maxValue);
          seekBar.setProgress(value);

          return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
          String t = String.valueOf(value);
          valueView.setText(suffix == null ? t : t.concat(suffix));
          if (shouldPersist())
                persistInt(value);
          callChangeListener(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}
    @Override
    public void onStopTrackingTouch(SeekBar seek) {}
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
            super.onSetInitialValue(restore, defaultValue);
            if (restore) 
                    value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
            else 
                    value = (Integer)defaultValue;
    }
}
