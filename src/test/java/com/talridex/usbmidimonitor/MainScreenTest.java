/*
 * Drives the main screen under Robolectric with a MidiDeviceStandIn device attached from the
 * start. Each test pushes packets into the device's transfer queue and waits with MonitorSupport
 * until the reader's posts reach the log buffer. It then checks the drawn rows, buttons, menu,
 * save dialog, touch scrolling, settings result and shutdown. The start method builds a fresh
 * attached activity for every test, and close destroys it unless the test already has.
 */
package com.talridex.usbmidimonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talridex.usbmidimonitor.stubs.MidiDeviceStandIn;
import com.talridex.usbmidimonitor.stubs.StartApp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private UsbDevice device;
	private ActivityController<USBMIDIMonitorActivity> controller;
	private USBMIDIMonitorActivity activity;

	@Before
	public void start() {
		// Each test gets an empty transfer queue, because create replaces the queue kept under
		// this name.
		device = MidiDeviceStandIn.create("/dev/bus/usb/001/002");
		controller = StartApp.startAttached(device);
		activity = controller.get();
	}

	@After
	public void close() {
		// The exit test destroys its activity itself, so this skips activities that are already
		// destroyed.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Sends note-on packets for notes 0 to count - 1 and waits until they are logged. */
	private void logNotes(int count) throws InterruptedException {
		// Counting from the current size lets a test log notes on top of earlier ones: with 1
		// entry logged, logNotes(48) waits for 49.
		int logged = activity.logBuffer.messages.size();
		for (int note = 0; note < count; note++)
			MidiDeviceStandIn.send(device, 0x09, 0x90, note, 100);
		MonitorSupport.awaitLog(activity, logged + count);
	}

	@Test
	public void mainScreenShowsLogHeaderControlsAndMenu() {
		// Rows are sorted by y, so row 0 is the topmost one, the column header, with its texts
		// joined from left to right.
		List<String> rows = StartApp.drawnRows(activity.findViewById(R.id.canvas));
		assertEquals("Time | Type | Ch | Val 1 | Val 2 | Misc", rows.get(0));
		CheckBox monitor = activity.findViewById(R.id.monitorOnCheckBox);
		assertTrue(monitor.isChecked());
		assertEquals("Monitor", monitor.getText().toString());
		assertEquals("Clear", ((Button) activity.findViewById(R.id.clearButton)).getText().toString());
		assertEquals("Save", ((Button) activity.findViewById(R.id.saveButton)).getText().toString());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Settings", menu.findItem(R.id.settingsItem).getTitle().toString());
		assertEquals("About", menu.findItem(R.id.aboutItem).getTitle().toString());
		assertEquals("Exit", menu.findItem(R.id.exitItem).getTitle().toString());
	}

	@Test
	public void clearEmptiesTheLog() throws InterruptedException {
		logNotes(2);
		activity.findViewById(R.id.clearButton).performClick();
		assertEquals(0, activity.logBuffer.messages.size());
		// After clearing, only the header row is left to draw.
		assertEquals(1, StartApp.drawnRows(activity.gfxView).size());
	}

	private void saveAs(String name) {
		activity.findViewById(R.id.saveButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so the save's work and its toast happen
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveAppendsTheLogToTheNamedFileAndAnEmptyNameSavesNothing() throws Exception {
		// The log is saved under external storage, so the storage is reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MidiDeviceStandIn.send(device, 0x0b, 0xb1, 7, 127);
		MonitorSupport.awaitLog(activity, 1);
		File folder = new File(Environment.getExternalStorageDirectory(), "USBMidiMonitor");

		// An empty name must give no "Saved file" toast; the folder count at the end shows it
		// wrote no file either.
		saveAs("");
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Saved file"));
		saveAs("session.txt");
		// Saving twice to the same name appends, which gives two lines for the one entry.
		saveAs("session.txt");

		File saved = new File(folder, "session.txt");
		assertEquals("Saved file to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(saved.toPath());
		assertEquals(2, lines.size());
		// Header 0x0b with status 0xb1 is a control change on channel 2 (low nibble 1, plus 1).
		// Its controller is 7, named Volume, and its value is 127.
		assertTrue(lines.get(0), lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d:\\d{3}: Control change, Channel 2, 7, 127, Volume"));
		assertEquals(1, folder.list().length);
	}

	private void touch(int action, long time, float y) {
		// downTime is 0 for every event, and x stays at 100; only y and the event time change.
		MotionEvent event = MotionEvent.obtain(0, time, action, 100, y, 0);
		activity.gfxView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A fast downward fling; returns the offset that its drag part left. */
	private int flingDown() {
		// Four moves of 30 px at 10 ms steps take y from 100 to 220, then the release at 250 ends
		// the gesture: 150 px in 50 ms.
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, now, 100);
		for (int step = 1; step <= 4; step++)
			touch(MotionEvent.ACTION_MOVE, now + 10 * step, 100 + 30 * step);
		touch(MotionEvent.ACTION_UP, now + 50, 250);
		// This is read before the looper runs, so no fling frame has moved the offset yet.
		return activity.gfxView.scrollOffset;
	}

	@Test
	public void dragScrollsALinePerTextHeightAndAFlingScrollsOn() throws InterruptedException {
		GfxView view = activity.gfxView;
		// A log shorter than the view has nothing to scroll back to.
		logNotes(1);
		// With one entry no gesture moves the offset, and 100 frames of frameDelay each leave it
		// at 0.
		assertEquals(0, flingDown());
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.frameDelay));
			assertEquals(0, view.scrollOffset);
		}

		// There are now 49 entries, more than the view shows, so there is history to scroll back
		// to.
		logNotes(48);
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, now, 100);
		// Dragging down by exactly textSize pixels scrolls one line back, to offset -1; negative
		// offsets reach into older entries.
		touch(MotionEvent.ACTION_MOVE, now + 100, 100 + view.textSize);
		assertEquals(-1, view.scrollOffset);
		touch(MotionEvent.ACTION_MOVE, now + 200, 100);
		touch(MotionEvent.ACTION_UP, now + 300, 100);
		// Moving back to the starting y restores offset 0 by the time of the release.
		assertEquals(0, view.scrollOffset);

		int afterDrag = flingDown();
		// Ten seconds of looper time lets the fling run its frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The fling must carry the offset further back than the drag alone left it.
		assertTrue(view.scrollOffset + " after " + afterDrag, view.scrollOffset < afterDrag);
		// The offset never passes the oldest entry: with 49 entries the lowest allowed is -(49 -
		// visibleLines).
		assertTrue(view.scrollOffset >= -(49 - view.visibleLines));
		// By this point the speed has decayed to at most 2 in either direction.
		assertTrue(Math.abs(view.flingSpeed) <= 2);
	}

	@Test
	public void settingsOpenAndAreAppliedClampedOnReturn() throws InterruptedException {
		logNotes(3);
		shadowOf(activity).clickMenuItem(R.id.settingsItem);
		// The menu item starts PrefsActivity for a result, and that same intent is used to build
		// the settings screen.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settings).setup().get();
		assertTrue(prefs.findPreference("LogTextSize") instanceof SeekBarPreference);
		assertTrue(prefs.findPreference("LogBufferLines") instanceof SeekBarPreference);

		// Writes values beyond the allowed ranges straight to the default preferences, then hands
		// back the result as if the user had set them.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("LogTextSize", 60).putInt("LogBufferLines", 100).commit();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		// A text size of 60 comes back clamped to 50.
		assertEquals(50, activity.gfxView.textSize);
		// Applying the settings also empties the log, here of its 3 notes.
		assertEquals(0, activity.logBuffer.messages.size());
		for (int i = 0; i < 300; i++)
			activity.logBuffer.addMessage((byte) 0x09, (byte) 0x90, (byte) 60, (byte) 100, 0);
		// The 100-line setting leaves a log that holds 256 entries, the same number a new
		// MidiBuffer keeps.
		assertEquals(256, activity.logBuffer.messages.size());
	}

	@Test
	public void aboutShowsVersionCopyrightWebsiteLinkAndSystemFacts() {
		shadowOf(activity).clickMenuItem(R.id.aboutItem);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView about = dialog.findViewById(R.id.bigtextview);
		String text = about.getText().toString();
		assertTrue(text, text.startsWith("Version: 1.0\n"));
		assertTrue(text, text.contains("(c) 2012 Acme Audio Labs"));
		assertTrue(text, text.contains("Android SDK version: 35"));
		assertTrue(text, text.contains("Width: "));
		// The website link is a URLSpan inside the Spanned text, not just plain text.
		URLSpan[] links = ((Spanned) about.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("http://www.acme-audio.example", links[0].getURL());
	}

	@Test
	public void exitAndBackCloseTheAppAndClosingDisconnects() throws InterruptedException {
		logNotes(1);
		shadowOf(activity).clickMenuItem(R.id.exitItem);
		// Exit only finishes the activity; the controller then runs the teardown.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Teardown must unregister every broadcast receiver the app registered.
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		// A packet sent after closing must not be logged: 100 ms for the reader plus an idle
		// looper leave the log at its one earlier entry.
		MidiDeviceStandIn.send(device, 0x09, 0x90, 60, 100);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.logBuffer.messages.size());

		// A fresh activity checks that Back finishes the activity too.
		controller = StartApp.startAttached(device);
		activity = controller.get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
