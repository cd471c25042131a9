/*
 * These helpers are shared with AttendanceTest, and run plays a whole check-in and prints the
 * screen after each step: it writes the timetable row, opens chsangstunew with class-list extras,
 * feeds Bluetooth sightings and lets the scan end. The main looper only runs queued work when
 * idled, so every helper idles it to deliver broadcasts, timers and the handling of answers to the
 * screen's requests.
 */
package com.bellatro.bpu_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Start example, not a test: does the host's part for the screen against the server stand-in
 * (see README). Input from -D properties: student, sclass, classname, timet, detail, weeks, start,
 * end, promac, proname, found ("address,name,rssi" separated by spaces), press.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes the class's timetable row, as the app's class list does after syncing. */
	static void row(String scode, String start, String end, String promac, String proname) {
		// xid_menu is the database the screen stores results in, as AttendanceTest reads them back
		// from there.
		SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
		// "if not exists" lets repeated calls add rows to one table in the same run.
		db.execSQL("create table if not exists roll_book_subject_stu(scode TEXT, sgubun TEXT, sstarttime TEXT, sendtime TEXT, pro_macid TEXT, pro_macname TEXT)");
		ContentValues v = new ContentValues();
		v.put("scode", scode);
		v.put("sgubun", "rollbook");
		v.put("sstarttime", start);
		v.put("sendtime", end);
		v.put("pro_macid", promac);
		v.put("pro_macname", proname);
		db.insert("roll_book_subject_stu", null, v);
		db.close();
	}

	/** Grants Bluetooth as the user would and creates the screen with the class list's extras. */
	static ActivityController<chsangstunew> open(String[] sclass, String classname, String timet, String detail, String... weeks) {
		// Both permissions are granted before create, so the screen finds them already held.
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// classid is the first sclass entry, stime repeats timet in a one-element array, and the
		// weeks go in an ArrayList, as putStringArrayListExtra requires.
		Intent intent = new Intent(app(), chsangstunew.class).putExtra("classid", sclass[0]).putExtra("classname", classname)
				.putExtra("timet", timet).putExtra("sclass", sclass).putExtra("stime", new String[]{timet}).putExtra("policy", "")
				.putExtra("detail", detail).putStringArrayListExtra("rnolist", new ArrayList<>(Arrays.asList(weeks)));
		// The screen is only created here: callers start and resume it, so its state before
		// scanning can be checked.
		return Robolectric.buildActivity(chsangstunew.class, intent).create();
	}

	/** Plays the radio: reports one device as found during discovery. */
	static void found(String address, String name, int rssi) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// EXTRA_RSSI is sent as a short, as the platform sends it, so a receiver that reads it
		// with getShortExtra gets the value.
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
		// Idling delivers the broadcast before found returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screen's clock run. */
	static void idleFor(long millis) {
		// Advances the looper's clock, running delayed work such as the end of the 10 s scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Delivers the server's answers to the screen until done, 3 s at the most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms of real time for up to 3 s, idling so that work posted from network
		// threads gets handled. With () -> false it becomes a fixed 3 s wait.
		for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle handles work posted after the final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void show(String step, Activity a) {
		// getNextStartedActivity removes the intent it returns, so each started screen is printed
		// once.
		Intent started = shadowOf(a).getNextStartedActivity();
		System.out.println("[" + step + "] date: " + text(a, R.id.memtexta1) + " | message: " + text(a, R.id.memtexta2)
				+ " | class: " + text(a, R.id.memtexta3) + " | time: " + text(a, R.id.memtexta4)
				+ "\n    check button enabled: " + a.findViewById(R.id.pbutton).isEnabled() + " | last toast: " + ShadowToast.getTextOfLatestToast()
				+ " | started: " + (started == null ? "none" : started.getComponent().getShortClassName() + " " + started.getExtras())
				+ " | finished: " + a.isFinishing());
	}

	static String arg(String name, String byDefault) {
		return System.getProperty(name, byDefault);
	}

	@Test
	public void run() throws InterruptedException {
		Xidstory_main.xidid = arg("student", "20240001");
		String sclass = arg("sclass", "CS101-01-7");
		// The scode is sclass before its last dash, so CS101-01-7 gives CS101-01. The default
		// start is the current minute, so now falls inside the window.
		row(sclass.substring(0, sclass.lastIndexOf('-')), arg("start", new SimpleDateFormat("HHmm").format(new Date())), arg("end", "2359"),
				arg("promac", "AA:BB:CC:DD:EE:01"), arg("proname", "ProfPhone"));
		ActivityController<chsangstunew> screen = open(new String[]{sclass}, arg("classname", "모바일 프로그래밍"), arg("timet", "09:00~10:15"),
				arg("detail", "0,0,0,0,0,0,0,0,,10,0"), arg("weeks", "101,102").split(","));
		show("opened", screen.get());
		screen.start().resume();
		waitFor(() -> false);
		show("scanning", screen.get());
		// An empty -Dfound gives one empty string from split, which the check below skips, so no
		// device is reported.
		for (String device : arg("found", "AA:BB:CC:DD:EE:01,ProfPhone,-55 11:22:33:44:55:66,Speaker,-80").trim().split("\\s+")) {
			if (device.isEmpty()) continue;
			String[] f = device.split(",");
			found(f[0], f[1], Integer.parseInt(f[2]));
		}
		waitFor(() -> false);
		show("devices found", screen.get());
		// Lets the 10 s scan finish.
		idleFor(10000);
		waitFor(() -> false);
		show("scan ended", screen.get());
		// A second scan runs only when asked for and only while the button is enabled.
		if (Boolean.parseBoolean(arg("press", "false")) && screen.get().findViewById(R.id.pbutton).isEnabled()) {
			screen.get().findViewById(R.id.pbutton).performClick();
			show("check button pressed, discovering: " + BluetoothAdapter.getDefaultAdapter().isDiscovering(), screen.get());
			idleFor(10000);
			waitFor(() -> false);
			show("second scan ended", screen.get());
		}
	}
}
