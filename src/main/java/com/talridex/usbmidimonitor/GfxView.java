/*
 * Custom view that draws the MIDI log as a table. It shows a header row, a rule, and one row per
 * LogEntry from the activity's MidiBuffer, with columns for time, type, channel, two values and a
 * misc field. Column positions are measured from sample strings at the current text size, and the
 * number of rows that fit depends on the view height. That is why both onSizeChanged and
 * applyPreferences redo the measuring and the line count. Touches go to a TouchListener and to a
 * GestureDetector with a FlingListener, each built with this view.
 */
package com.talridex.usbmidimonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class GfxView extends View {

	/**	 
	 * Display density scale factor
	 */
	public static float density = 60;
	
	/**
	 * Dots per inch
	 */
	public static int densityDpi = 160;
	
	/**
	 * Controller names indexed by controller number; an empty string means no name is shown.
	 * onDraw indexes it only for control changes.
	 */
	public static String[] CC_NAMES = new String[] {
		"Bank Select",
		"Modulation Wheel",
		"Breath Controller",
		"",
		"Foot Controller",
		"Portamento Time",
		"Data Entry MSB",
		"Volume",
		"Balance",
		"",
		"Panning",
		"Expression",
		"Effect 1",
		"Effect 2",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Bank Select LSB",
		"Mod Wheel LSB",
		"Breath Controller LSB",
		"",
		"Foot Controller LSB",
		"Portameto Time LSB",
		"Data Entry LSB",
		"Volume LSB",
		"Balance LSB",
		"",
		"Panning LSB",
		"Expression LSB",
		"Effect 1 LSB",
		"Effect 2 LSB",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Sustain Pedal",
		"Portamento On/Off",
		"Sustenuto",
		"Soft Pedal",
		"Legato Foot Switch",
		"Hold 2",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Portamento Control",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Data Increment",
		"Data Decrement",
		"NRPN LSB",
		"NRPN MSB",
		"RPN LSB",
		"RPN MSB",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"All Sound Off",
		"Reset All Controllers",
		"Local Control On/Off",
		"All Notes Off",
		"Omni Mode On",
		"Omni Mode Off",
		"Mono Mode On (Poly Off)",
		"Poly Mode On (Mono Off)",

	};
	
	Paint paint = new Paint();
	
	boolean dragging = false;	
		
	int anchorX = 0;
	int anchorY = 0; 
	
	public int downX;
	public int downY;
	/**
	 * Column widths and left edges in pixels, set by measureColumns; each left edge is the
	 * previous edge plus that column's width.
	 */
	float timeWidth;
	float timeX;
	float typeWidth;
	float typeX;
	float channelWidth;
	float channelX;	
	float value1Width;
	float value1X;
	float value2X;
	float miscX;	
	
	int lastX = -1;
	int lastY = -1;	
	
	/**
	 * Created in onSizeChanged; onDraw uses it together with textPaint as the sign that a size is
	 * known, and draws nothing before then.
	 */
	private Canvas bitmapCanvas = null;
	private Bitmap bitmap = null;
	private Paint textPaint = null;
	/**
	 * Baseline of the first log row. measureColumns sets it to twice the text size plus 30, for
	 * example 70 at text size 20.
	 */
	float firstRowY = 55;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Pixel height below the first row, set in onSizeChanged. It is zero before that, so a
	 * constructor call of applyPreferences gives 0 / 20 - 1 = -1 visible lines.
	 */
	int visibleHeight = 0;
	
	// Text size in pixels from the user settings
	int textSize = 20;
	
	// Scroll offset in rows
	int scrollOffset = 0;
	
	// Amount of visible lines in window
	int visibleLines = 10;
	
	int flingSpeed = 1;
	int frameDelay = 50;
	
	Runnable invalidator = new ScrollRunnable(this);
		
	public GfxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The static fields are replaced with this display's metrics; measureColumns scales its
		// padding by density.
		density = getResources().getDisplayMetrics().density;
		densityDpi = getResources().getDisplayMetrics().densityDpi;		
		
		this.setOnTouchListener(new TouchListener(this));		
		// Load the text size and log buffer size settings
		applyPreferences();
		
		gestureDetector = new GestureDetector(context, new FlingListener(this));		
	}
	
	/**
	 * Lays out the columns from sample strings at the current text size, padding each by 10
	 * density-scaled pixels on both sides. Example at density 1.0: the pad is 10, so the time
	 * column is the width of 00:00:00:000 plus 20. The value 2 column reuses the value 1 width.
	 * Does nothing until onSizeChanged has created textPaint.
	 */
	private void measureColumns() {
		if (textPaint != null) {
			int pad = (int)(density * 10.0f);
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(true);
			
			String s1 = "00:00:00:000";
			timeWidth = textPaint.measureText(s1) + 2 * pad;
	    	timeX = 0;
	    	
	    	String s2 = "Channel pressure";
	    	typeWidth = textPaint.measureText(s2) + 2 * pad;
	    	typeX = timeX + timeWidth;
	    	
	    	String s3 = "08";
	    	channelWidth = textPaint.measureText(s3) + 2 * pad;
	    	channelX = typeX + typeWidth;
	    	
	    	String s4 = "Val 1";
	    	value1Width = textPaint.measureText(s4) + 2 * pad;
	    	value1X = channelX + channelWidth;
	    	
	    	value2X = value1X + value1Width;
	    	miscX = value2X + value1Width;
	    	
	    	textPaint.setAntiAlias(false);
	    	firstRowY = textSize * 2 + 30;			
		}		
	}
    
    /**
     * Relies on USBMIDIMonitorActivity.instance and its log buffer already existing, because the
     * constructor calls this. Text size is clamped to 7..50 and log length to 256..20000 lines;
     * then the columns are measured again and the view redrawn. Example: a stored size of 60
     * becomes 50, and with visibleHeight 500 that gives 500 / 50 - 1 = 9 lines.
     */
    public final void applyPreferences() {
    	SharedPreferences displayPrefs = PreferenceManager.getDefaultSharedPreferences(USBMIDIMonitorActivity.instance);	
    	int textSize = displayPrefs.getInt("LogTextSize", 20);
    	if (textSize < 7)
    		textSize = 7;
    	else if (textSize > 50)
    		textSize = 50;
    		
    	this.textSize = textSize;
    	visibleLines = visibleHeight / this.textSize - 1;
    	
    	MidiBuffer logBuffer = USBMIDIMonitorActivity.instance.getLogBuffer();
    	int bufferSize = displayPrefs.getInt("LogBufferLines", 1024);
    	if (bufferSize < 256)
    		bufferSize = 256;
    	else if (bufferSize > 20000)
    		bufferSize = 20000;
    
    	logBuffer.setMaxMessages(bufferSize);
    	
    	measureColumns();
    	this.invalidate();
    }       
	
	/**
	 * Draws the header at baseline 30 and a rule at 35, then rows from start up to the newest
	 * message, one text height apart. start is last - visibleLines + scrollOffset, with 0 as the
	 * floor. Example: 100 messages, 20 visible lines and offset 0 give start 79, so entries 79 to
	 * 99 are drawn as 21 rows.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		if (bitmapCanvas != null && textPaint != null) {
			// Header
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.WHITE);
			 
			canvas.drawText("Time", timeX, 30, textPaint);
			canvas.drawText("Type", typeX, 30, textPaint);
			canvas.drawText("Ch", channelX, 30, textPaint);
			canvas.drawText("Val 1", value1X, 30, textPaint);
			canvas.drawText("Val 2", value2X, 30, textPaint);
			canvas.drawText("Misc", miscX, 30, textPaint);
			
			textPaint.setAntiAlias(false);
			
			canvas.drawLine(0, 35, this.getWidth() - 1, 35, textPaint);
			
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(true);						
			
			Vector<LogEntry> messages = USBMIDIMonitorActivity.instance.getLogBuffer().messages;
			int last = messages.size() - 1;
			int start = Math.max(0, last - visibleLines + scrollOffset);
			int count = 0;
			
			for (int cnt = start; cnt <= last; cnt++) {
				LogEntry entry = messages.get(cnt);
				
				canvas.drawText(entry.timeText, timeX, firstRowY + textSize * count, textPaint);
				
								
				// The low nibble of the header is the USB MIDI code index number; it picks the
				// row's label and which columns are filled.
				int messageType = entry.header & 0xf;
				
				String name;
				switch (messageType) {
				case 0x8:
					name = "Note off";
					break;
				case 0x9:
					name = "Note on";
					break;
				case 0xa:
					name = "Poly key";
					break;
				case 0xb:
					name = "Control change";
					break;
				case 0xc:
					name = "Program change";
					break;
				case 0xd:
					name = "Channel pressure";
					break;
				case 0xe:
					name = "Pitch bend";
					break;
				case 0xf:
					name = "Single byte";
					break;
				case 0x4:
					name = "Sysex";
					break;
				case 0x5:
					name = "Sysex end 1";
					break;
				case 0x6:
					name = "Sysex end 2";
					break;
				case 0x7:
					name = "Sysex end 3";
					break;

				default:
					name = "Unknown " + messageType;
					break;
				}								
				
				canvas.drawText(name, typeX, firstRowY + textSize * count, textPaint);
							
				// Codes 4 to 7 print the three data bytes as hex in the misc column and leave
				// channel and values empty; any other code is drawn as a channel message.
				if (messageType < 0x8 && messageType >= 0x4) {
					// Sysex
					if (messageType >= 0x4) {					
						
						String sysex = "";
						
						sysex += Integer.toHexString(entry.status & 0xff);
						sysex += " ";
						sysex += Integer.toHexString(entry.data1 & 0xff);
						sysex += " ";
						sysex += Integer.toHexString(entry.data2 & 0xff);
						sysex += " ";
						
						canvas.drawText(sysex, miscX, firstRowY + textSize * count, textPaint);					
					}
				} 				
				else {
					// The channel is the low nibble of status plus one, so 1 to 16.
					canvas.drawText(Integer.toString((entry.status & 0xf) + 1), channelX, firstRowY + textSize * count, textPaint);
					int value1 = (entry.data1 & 0xff);
					canvas.drawText(Integer.toString(value1), value1X, firstRowY + textSize * count, textPaint);
					canvas.drawText(Integer.toString(entry.data2 & 0xff), value2X, firstRowY + textSize * count, textPaint);
					
					// Only control changes get a controller name. The mask keeps value1 in 0..255,
					// so the upper bound is what keeps values of 128 and above out of the table.
					if (messageType == 0xb && value1 >= 0 && value1 < 128)
						canvas.drawText(CC_NAMES[value1], miscX, firstRowY + textSize * count, textPaint);
				}
				
				count++;
			}
			
			textPaint.setAntiAlias(false);
		}		
	}	   
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Rebuilds the drawing objects for the new size and then measures the columns.
		// visibleHeight has to come after measureColumns because it subtracts the firstRowY that
		// measureColumns sets. Example: h 800 at text size 20 gives firstRowY 70, visibleHeight
		// 730 and 35 visible lines.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		textPaint = new Paint();	                				 		
		measureColumns();
		visibleHeight  = (int)(h - firstRowY);
		visibleLines = visibleHeight / textSize - 1;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {		
		// Every touch goes to the gesture detector, and its return value tells the framework
		// whether the event was used.
		return gestureDetector.onTouchEvent(event);		
    }	
}
