/*
 * Checks how the activity finds and opens a MidiDeviceStandIn device under Robolectric, either
 * from the attach intent or after a permission answer. It also checks how the bytes the device
 * sends become log entries and drawn rows. Packets go into the device's transfer queue, are read
 * through the shadowed connection by the reader, and are waited for with MonitorSupport. Two tests
 * use a bare MidiBuffer to check the time text and the 256-entry cap without any device.
 */
package com.talridex.usbmidimonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.talridex.usbmidimonitor.stubs.MidiDeviceStandIn;
import com.talridex.usbmidimonitor.stubs.StartApp;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbMonitoringTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private UsbDevice device;
	private ActivityController<USBMIDIMonitorActivity> controller;

	@Before
	public void plugIn() {
		device = MidiDeviceStandIn.create("/dev/bus/usb/001/002");
	}

	@After
	public void close() {
		// Only tests that start an activity set controller; the MidiBuffer-only tests leave it
		// null.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	private USBMIDIMonitorActivity startAttached() {
		controller = StartApp.startAttached(device);
		return controller.get();
	}

	/** Starts from the launcher with the device listed, and answers the permission request. */
	private USBMIDIMonitorActivity startAndAnswerPermission(boolean granted) throws Exception {
		// Lists the device without permission, so the activity, started with no attach intent, has
		// to ask for it.
		shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		controller = Robolectric.buildActivity(USBMIDIMonitorActivity.class).setup();
		// FLAG_NO_CREATE returns only an existing PendingIntent with this action, so a non-null
		// one shows the activity asked for permission. Sending it fills in the extras that a
		// system answer carries.
		PendingIntent request = PendingIntent.getBroadcast(application, 0,
				new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
		assertNotNull(request);
		request.send(application, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// Delivers the answer to the activity's receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void attachIntentConnectsAndPacketsAreLogged() throws InterruptedException {
		USBMIDIMonitorActivity activity = startAttached();
		assertEquals("MIDI initialized!", ShadowToast.getTextOfLatestToast());
		// One transfer holding two 4-byte packets. The first is a note-on on channel 4 (status
		// 0x93), note 0x3c at velocity 0x64; the second is the note-off with header 0x08. Each
		// becomes its own entry, in order.
		MidiDeviceStandIn.send(device, 0x09, 0x93, 0x3c, 0x64, 0x08, 0x83, 0x3c, 0x00);
		MonitorSupport.awaitLog(activity, 2);
		LogEntry first = activity.logBuffer.messages.get(0);
		assertEquals(0x09, first.header);
		// status is a signed byte, so 0x93 must be compared as (byte) 0x93.
		assertEquals((byte) 0x93, first.status);
		assertEquals(0x3c, first.data1);
		assertEquals(0x64, first.data2);
		assertEquals(0x08, activity.logBuffer.messages.get(1).header);
	}

	@Test
	public void grantedPermissionConnectsAndLogs() throws Exception {
		USBMIDIMonitorActivity activity = startAndAnswerPermission(true);
		assertEquals("MIDI initialized!", ShadowToast.getTextOfLatestToast());
		MidiDeviceStandIn.send(device, 0x09, 0x90, 0x3c, 0x64);
		MonitorSupport.awaitLog(activity, 1);
	}

	@Test
	public void refusedPermissionOpensNothing() throws Exception {
		startAndAnswerPermission(false);
		// With permission refused, the device is never opened and the initialized toast never
		// shows.
		assertFalse(ShadowToast.showedToast("MIDI initialized!"));
	}

	@Test
	public void noDeviceIsTold() {
		controller = Robolectric.buildActivity(USBMIDIMonitorActivity.class).setup();
		// With neither an attach intent nor a listed device, the activity reports that there is no
		// connection.
		assertEquals("No MIDI connection!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsShowTimeTypeChannelValuesAndControllerName() throws InterruptedException {
		USBMIDIMonitorActivity activity = startAttached();
		// 0x9f carries channel nibble 15, drawn as channel 16; 0xb0 is a control change on channel
		// 1 for controller 64, named Sustain Pedal.
		MidiDeviceStandIn.send(device, 0x09, 0x9f, 60, 100, 0x0b, 0xb0, 64, 127);
		MonitorSupport.awaitLog(activity, 2);
		List<String> rows = StartApp.drawnRows(activity.gfxView);
		// One header row plus one row per entry.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).matches("\\d\\d:\\d\\d:\\d\\d:\\d{3} \\| Note on \\| 16 \\| 60 \\| 100"));
		assertTrue(rows.get(2), rows.get(2).endsWith(" | Control change | 1 | 64 | 127 | Sustain Pedal"));
	}

	@Test
	public void receiveTimeIsHoursMinutesSecondsMilliseconds() {
		Calendar time = Calendar.getInstance();
		// The time is built in the local time zone, which SimpleDateFormat also uses, so the hour
		// reads back unchanged.
		time.set(2026, Calendar.DECEMBER, 15, 13, 4, 5);
		time.set(Calendar.MILLISECOND, 67);
		MidiBuffer log = new MidiBuffer();
		log.addMessage((byte) 0x09, (byte) 0x90, (byte) 60, (byte) 100, time.getTimeInMillis());
		assertEquals("13:04:05:067", log.messages.get(0).timeText);
	}

	@Test
	public void monitorOffDropsMessagesAndOnLogsAgain() throws InterruptedException {
		USBMIDIMonitorActivity activity = startAttached();
		CheckBox monitor = activity.findViewById(R.id.monitorOnCheckBox);
		monitor.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MidiDeviceStandIn.send(device, 0x09, 0x90, 1, 100);
		// No entry will arrive to wait for, so this waits for the reader's post and runs it
		// instead.
		MonitorSupport.awaitPost();
		assertEquals(0, activity.logBuffer.messages.size());
		// The click applies at once, so the next packet is logged without another idle. Its data1
		// of 2 shows the dropped note 1 never came back.
		monitor.performClick();
		MidiDeviceStandIn.send(device, 0x09, 0x90, 2, 100);
		MonitorSupport.awaitLog(activity, 1);
		assertEquals(2, activity.logBuffer.messages.get(0).data1);
	}

	@Test
	public void detachingTheConnectedDeviceClosesTheAppAndAnotherDoesNot() {
		USBMIDIMonitorActivity activity = startAttached();
		UsbDevice other = MidiDeviceStandIn.create("/dev/bus/usb/001/009");
		// Detaching some other device must leave the app running.
		application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		// Detaching the monitored device shows the toast and finishes the activity.
		application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MIDI device disconnected!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void packetSplitAcrossReadsIsLoggedOnceWhole() throws InterruptedException {
		USBMIDIMonitorActivity activity = startAttached();
		// A pitch-bend packet is split over two transfers of two bytes each; one entry must be
		// logged once all four bytes have come.
		MidiDeviceStandIn.send(device, 0x0e, 0xe1);
		MidiDeviceStandIn.send(device, 0x00, 0x40);
		MonitorSupport.awaitLog(activity, 1);
		LogEntry bend = activity.logBuffer.messages.get(0);
		assertEquals(0x0e, bend.header);
		assertEquals(0x40, bend.data2);
	}

	@Test
	public void nonChannelPacketsAreDropped() throws InterruptedException {
		USBMIDIMonitorActivity activity = startAttached();
		// Header 0x04 (SysEx) and header 0x0f (single byte, here 0xf8) are not channel messages
		// and are skipped; only the trailing note-on is logged.
		MidiDeviceStandIn.send(device, 0x04, 0xf0, 0x7e, 0x7f, 0x0f, 0xf8, 0, 0, 0x09, 0x90, 60, 100);
		MonitorSupport.awaitLog(activity, 1);
		assertEquals(0x09, activity.logBuffer.messages.get(0).header);
	}

	@Test
	public void aFullLogDropsItsOldestEntry() {
		MidiBuffer log = new MidiBuffer();
		// Puts 257 notes, 0 to 256, into a 256-entry log: note 0 is dropped, so the oldest one
		// left is note 1.
		for (int note = 0; note <= 256; note++)
			log.addMessage((byte) 0x09, (byte) 0x90, (byte) note, (byte) 100, 0);
		assertEquals(256, log.messages.size());
		assertEquals(1, log.messages.get(0).data1);
	}
}
