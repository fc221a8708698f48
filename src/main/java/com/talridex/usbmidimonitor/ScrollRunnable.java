package com.talridex.usbmidimonitor;

final class ScrollRunnable implements Runnable {
	
	final GfxView view;
	
	ScrollRunnable(GfxView view) {
		this.view = view;
	}
	
	public final void run()
	{
		// Integer division: with frameDelay 20 and flingSpeed 500, this scrolls 500/(1000/20) = 10
		// lines. frameDelay must stay within 1 to 1000.
		int scrollLines = view.flingSpeed/(1000/view.frameDelay);
		view.scrollOffset -= scrollLines;
		if (view.scrollOffset > 0)
			view.scrollOffset = 0;
		else if (view.scrollOffset < -(USBMIDIMonitorActivity.instance.getLogBuffer().messages.size()-view.visibleLines))
			view.scrollOffset = Math.min(0, -(USBMIDIMonitorActivity.instance.getLogBuffer().messages.size()-view.visibleLines));
		
		// The int is truncated after scaling, so the speed shrinks about 5% per frame.
		view.flingSpeed *= 0.95;
        
        // Reposts itself every frameDelay ms until the speed falls within ±2.
        if (view.flingSpeed > 2 || view.flingSpeed < -2)
        	USBMIDIMonitorActivity.instance.uiHandler.postDelayed(view.invalidator, view.frameDelay);
        
        view.invalidate();
	}
}
