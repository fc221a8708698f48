package com.talridex.usbmidimonitor;

final class ScrollRunnable implements Runnable {
	
	final GfxView view;
	
	ScrollRunnable(GfxView view) {
		this.view = view;
	}
	
	public final void run()
	{
		// Integer division: with lineLimit 20 and lineStep 500, this scrolls 500/(1000/20) = 10
		// lines. lineLimit must stay within 1 to 1000.
		int scrollLines = view.lineStep/(1000/view.lineLimit);
		view.scrollOffset -= scrollLines;
		if (view.scrollOffset > 0)
			view.scrollOffset = 0;
		else if (view.scrollOffset < -(USBMIDIMonitorActivity.instance.getLogBuffer().messages.size()-view.visibleLines))
			view.scrollOffset = Math.min(0, -(USBMIDIMonitorActivity.instance.getLogBuffer().messages.size()-view.visibleLines));
		
		// The int is truncated after scaling, so the step shrinks about 5% per frame.
		view.lineStep *= 0.95;
        
        // Reposts itself every lineLimit ms until the step falls within ±2.
        if (view.lineStep > 2 || view.lineStep < -2)
        	USBMIDIMonitorActivity.instance.uiHandler.postDelayed(view.invalidator, view.lineLimit);
        
        view.invalidate();
	}
}
