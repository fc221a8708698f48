/*
 * The start: does Android's part and the device's. It runs the app under Robolectric as Android
 * does when a USB MIDI device is plugged in, with the device-attached intent carrying the stand-in
 * device; the device sends the bulk IN transfers read from the file named on the command line (one
 * transfer a line, bytes in hex, e.g. "09 90 3c 64"). Once they are shown, it prints every toast
 * shown and the rows that the log view draws, top to bottom, and ends.
 */
package com.talridex.usbmidimonitor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.talridex.usbmidimonitor.R;
import com.talridex.usbmidimonitor.USBMIDIMonitorActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

public final class StartApp {
	public static void main(String[] args) {
		// Robolectric loads the run in a class loader of its own: the file name goes by property.
		System.setProperty("midi.input", args[0]);
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Starts the app as Android does when the device is plugged in.
	 */
	public static ActivityController<USBMIDIMonitorActivity> startAttached(UsbDevice device) {
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
		return Robolectric.buildActivity(USBMIDIMonitorActivity.class, attached).setup();
	}

	/**
	 * The texts that the view draws, a row for each y from the top, each row's texts by x and
	 * joined by " | ".
	 */
	public static List<String> drawnRows(View view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		Map<Float, Map<Float, String>> rows = new TreeMap<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent event = drawn.getDrawnTextEvent(i);
			rows.computeIfAbsent(event.y, y -> new TreeMap<>()).put(event.x, event.text);
		}
		List<String> lines = new ArrayList<>();
		for (Map<Float, String> row : rows.values())
			lines.add(String.join(" | ", row.values()));
		return lines;
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class Run {
		@Test
		public void start() throws Exception {
			UsbDevice device = MidiDeviceStandIn.create("/dev/bus/usb/001/002");
			ActivityController<USBMIDIMonitorActivity> controller = startAttached(device);
			USBMIDIMonitorActivity activity = controller.get();

			for (String line : Files.readAllLines(Paths.get(System.getProperty("midi.input")))) {
				if (line.isBlank())
					continue;
				String[] hex = line.trim().split("\\s+");
				int[] bytes = new int[hex.length];
				for (int i = 0; i < hex.length; i++)
					bytes[i] = Integer.parseInt(hex[i], 16);
				MidiDeviceStandIn.send(device, bytes);
			}

			// Shown once the device has sent all and the log has stopped growing for a while.
			int size = -1;
			for (int quiet = 0, tries = 0; quiet < 10 && tries < 500; tries++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				int now = activity.getLogBuffer().messages.size();
				quiet = (now == size && MidiDeviceStandIn.transfers(device).isEmpty()) ? quiet + 1 : 0;
				size = now;
			}

			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
				System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));

			for (String row : drawnRows(activity.findViewById(R.id.canvas)))
				System.out.println(row);

			controller.pause().stop().destroy();
		}
	}
}
