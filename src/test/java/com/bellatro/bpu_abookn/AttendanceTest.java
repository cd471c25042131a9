/*
 * Robolectric tests drive chsangstunew end to end: each writes a timetable row, opens the screen
 * with class-list extras, reports Bluetooth sightings and checks the views, the local database and
 * what a real localhost HTTP server received. setUp pins the local clock at 12:00:30 and points
 * main_url at that server, so every HHmm class time is read against noon. Static fields that
 * outlive a screen are reset before each test.
 */
package com.bellatro.bpu_abookn;

import static com.bellatro.bpu_abookn.StartExample.found;
import static com.bellatro.bpu_abookn.StartExample.idleFor;
import static com.bellatro.bpu_abookn.StartExample.open;
import static com.bellatro.bpu_abookn.StartExample.row;
import static com.bellatro.bpu_abookn.StartExample.text;
import static com.bellatro.bpu_abookn.StartExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
	/**
	 * Each detail string has eleven comma fields: LIMIT10 puts a 10-minute limit in the tenth,
	 * WIDE leaves it empty, and the ninth may hold a begin time.
	 */
	static final String PROF = "AA:BB:CC:DD:EE:01", LIMIT10 = "0,0,0,0,0,0,0,0,,10,0", WIDE = "0,0,0,0,0,0,0,0,,,0";
	SchoolServer server;
	int classes;

	@Before
	public void setUp() throws IOException {
		// The screen compares local HHmm times, which wrap at midnight: the local clock reads 12:00:30 now.
		clockReads(43230000L);
		server = new SchoolServer(0);
		url("http://localhost:" + server.port() + "/");
		Xidstory_main.xidid = "S1";
		Xidstory_main.logouttime = 0;
		chsangstunew.t = null;
	}

	@After
	public void tearDown() {
		server.http.stop(0);
	}

	/** Sets the default time zone so that the local clock reads the given time of day, in ms, now. */
	static void clockReads(long millisOfDay) {
		// The offset is the wanted time minus the UTC time of day: at 03:00:00 UTC it is 43230000
		// − 10800000 = 32430000 ms, so local time reads 12:00:30. Both terms stay under 86400000,
		// so the result fits an int.
		TimeZone.setDefault(new SimpleTimeZone((int) (millisOfDay - System.currentTimeMillis() % 86400000L), "test"));
	}

	static void url(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("xidstory", 0).edit().putString("main_url", url).commit();
	}

	/** Creates the screen for a new class whose professor's device is PROF. */
	ActivityController<chsangstunew> screen(String start, String end, String detail, String... weeks) {
		// ++classes makes C1, C2 and so on, and the number after the dash is the same counter,
		// which one test reads back as rno.
		row("C" + ++classes, start, end, PROF, "Prof");
		return open(new String[]{"C" + classes + "-" + classes}, "Mobile", "12:00~13:00", detail, weeks);
	}

	/** The kind that a match sends, "" for none. */
	String kind(String start, String detail) throws Exception {
		// End 2359 and the single week 101 leave only the start and the detail to decide the kind,
		// and before makes earlier posts in the same test not count.
		ActivityController<chsangstunew> c = screen(start, "2359", detail, "101").start().resume();
		int before = server.attendance.size();
		found(PROF, "Prof", -50);
		waitFor(() -> server.attendance.size() > before);
		// Destroying unregisters the receiver, so the next sighting reaches only the next screen.
		c.pause().stop().destroy();
		// If no post arrives within waitFor's 3 s, the result is "", as when now lies outside the
		// window.
		return server.attendance.size() > before ? server.attendance.get(before).getString("kind") : "";
	}

	static Bitmap image(chsangstunew a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.aniimage)).getDrawable()).getBitmap();
	}

	@Test
	public void opensWithDateClassAndTimeAndBackCloses() throws Exception {
		chsangstunew a = screen("1130", "1230", LIMIT10).get();
		assertEquals(new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date()), text(a, R.id.memtexta1));
		assertEquals("Mobile", text(a, R.id.memtexta3));
		assertEquals("12:00~13:00", text(a, R.id.memtexta4));
		assertTrue(a.findViewById(R.id.pbutton).isEnabled());
		a.findViewById(R.id.backbutton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void timeWindowSpansListedClassesWithInclusiveEnds() throws Exception {
		// The class ends at 11:59, before now, so the button starts disabled with chmsg_str14, and
		// a full 10 s scan leaves it disabled.
		ActivityController<chsangstunew> c = screen("1130", "1159", LIMIT10);
		chsangstunew a = c.get();
		assertFalse(a.findViewById(R.id.pbutton).isEnabled());
		assertEquals(a.getString(R.string.chmsg_str14), text(a, R.id.memtexta2));
		c.start().resume();
		idleFor(10000);
		assertFalse(a.findViewById(R.id.pbutton).isEnabled());
		c.pause().stop().destroy();
		// Neither row covers 12:00 alone, because E2 ends at 11:59 and E1 starts at 12:01. The
		// button is still enabled because the window runs from the earliest start to the latest
		// end.
		row("E1", "1201", "1230", PROF, "Prof");
		row("E2", "1100", "1159", PROF, "Prof");
		assertTrue(open(new String[]{"E1-1", "E2-1"}, "Mobile", "", LIMIT10).get().findViewById(R.id.pbutton).isEnabled());
		// A 12:00–12:00 class passes at 12:00:30, so both ends count, to the minute.
		assertTrue(screen("1200", "1200", LIMIT10).get().findViewById(R.id.pbutton).isEnabled());
	}

	@Test
	public void scanRunsTenSecondsWithAnimationOnResumeAndOnButton() throws Exception {
		chsangstunew a = screen("1130", "1230", LIMIT10).start().resume().get();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		assertTrue(bt.isDiscovering());
		idleFor(100);
		assertTrue(a.anihandler.hasMessages(0));
		// At 10 s, discovery and the animation stop together, and a click starts both again.
		idleFor(9900);
		assertFalse(bt.isDiscovering());
		assertFalse(a.anihandler.hasMessages(0));
		a.findViewById(R.id.pbutton).performClick();
		assertTrue(bt.isDiscovering());
		assertTrue(a.anihandler.hasMessages(0));
	}

	@Test
	public void professorDeviceSendsAttendanceOnceAndOkIsShownAndStored() throws Exception {
		// Two weeks give two entries from one sighting, and discovery stops as soon as the
		// professor's device is seen.
		chsangstunew a = screen("1155", "1230", LIMIT10, "101", "102").start().resume().get();
		found(PROF, "Prof", -50);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(2, server.attendance.size());
		JSONObject entry = server.attendance.get(1);
		assertEquals("102 2 PBLE S1", entry.getString("week") + " " + entry.getString("kind") + " " + entry.getString("method")
				+ " " + entry.getString("student"));
		assertEquals(a.getString(R.string.chmsg_str15), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.pbutton).isEnabled());
		assertSame(a.check_round_suc, image(a));
		SQLiteDatabase db = a.openOrCreateDatabase("xid_menu", 0, null);
		Cursor chk = db.rawQuery("select chk from roll_book_subject_stu_chk where rno=?", new String[]{"" + classes});
		chk.moveToFirst();
		assertEquals("2", chk.getString(0));
		db.close();
		// A second sighting posts nothing: waitFor runs its full 3 s and the count stays at 2.
		found(PROF, "Prof", -50);
		waitFor(() -> server.attendance.size() > 2);
		assertEquals(2, server.attendance.size());
	}

	@Test
	public void limitModeCountsMinutesFromStartOrGivenBegin() throws Exception {
		// At 12:00:30 the start 11:55 is five minutes back, so a limit of 6 gives 2 and a limit of
		// 5 gives 3.
		assertEquals("2", kind("1155", "0,0,0,0,0,0,0,0,,6,0"));
		assertEquals("3", kind("1155", "0,0,0,0,0,0,0,0,,5,0"));
		// The ninth field, today at 11:50:00, replaces the 12:00 start: over ten minutes have
		// passed, which is not under the limit of 10, so the kind is 3.
		assertEquals("3", kind("1200", "0,0,0,0,0,0,0,0," + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "115000,10,0"));
	}

	@Test
	public void wideAreaModeComparesStartWithNow() throws Exception {
		// With no limit, a start of 12:05, still ahead, gives 2, 11:50 gives 3 and 11:00 gives 0.
		// A start of 12:30 leaves now outside the window, so nothing is sent.
		assertEquals("2", kind("1205", WIDE));
		assertEquals("3", kind("1150", WIDE));
		assertEquals("0", kind("1100", WIDE));
		assertEquals("", kind("1230", WIDE));
	}

	@Test
	public void phoneIsMatchedByName() throws Exception {
		// pro_macid holds the word Android, not an address, so a device named Prof at any address
		// matches.
		row("P", "1155", "1230", "Android", "Prof");
		open(new String[]{"P-1"}, "Mobile", "", LIMIT10, "101").start().resume();
		found("22:33:44:55:66:77", "Prof", -60);
		waitFor(() -> !server.attendance.isEmpty());
		assertEquals(1, server.attendance.size());
	}

	@Test
	public void otherAnswersShowErrorOpenLoginOnceOrClose() throws Exception {
		// With no weeks the post carries no entries, so the server answers NoAttendance and the
		// screen shows the failure text with the error image.
		ActivityController<chsangstunew> c = screen("1155", "1230", LIMIT10).start().resume();
		String failed = c.get().getString(R.string.chmsg_str12);
		found(PROF, "Prof", -50);
		waitFor(() -> text(c.get(), R.id.memtexta2).equals(failed));
		assertSame(c.get().check_round_error, image(c.get()));
		c.pause().stop().destroy();

		// With an empty id the server answers NoLogin. The first such answer opens loginActivity
		// in prelogin mode, and a second only shows the failure text.
		Xidstory_main.xidid = "";
		ActivityController<chsangstunew> n = screen("1155", "1230", LIMIT10, "101").start().resume();
		chsangstunew a = n.get();
		found(PROF, "Prof", -50);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(loginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("prelogin", login.getStringExtra("mode"));
		found(PROF, "Prof", -50);
		waitFor(() -> text(a, R.id.memtexta2).equals(failed));
		assertNull(shadowOf(a).getNextStartedActivity());
		n.pause().stop().destroy();

		// No server context matches paths under /missing/, so every request gets a 404, and the
		// screen then toasts all_message1 and finishes.
		url("http://localhost:" + server.port() + "/missing/");
		chsangstunew b = screen("1155", "1230", LIMIT10, "101").start().resume().get();
		found(PROF, "Prof", -50);
		waitFor(b::isFinishing);
		assertTrue(b.isFinishing());
		assertEquals(b.getString(R.string.all_message1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanWithoutProfessorEndsInErrorAndUploadsDevicesOnce() throws Exception {
		chsangstunew a = screen("1130", "1230", LIMIT10, "101").start().resume().get();
		// The same speaker is reported twice, and the upload keeps only the first sighting, at
		// -70, in the form address;name;rssi#.
		found("11:22:33:44:55:66", "Speaker", -70);
		found("11:22:33:44:55:66", "Speaker", -60);
		idleFor(10000);
		waitFor(() -> !server.devices.isEmpty());
		assertEquals(a.getString(R.string.chmsg_str12), text(a, R.id.memtexta2));
		assertTrue(a.findViewById(R.id.pbutton).isEnabled());
		assertSame(a.check_round_error, image(a));
		assertEquals("11:22:33:44:55:66;Speaker;-70#", server.devices.get(0));
		assertTrue(server.attendance.isEmpty());
		// The next scan uploads a fresh list that holds only its own sighting.
		a.findViewById(R.id.pbutton).performClick();
		found("11:22:33:44:55:66", "Speaker", -40);
		idleFor(10000);
		waitFor(() -> server.devices.size() > 1);
		assertEquals("11:22:33:44:55:66;Speaker;-40#", server.devices.get(1));
	}

	@Test
	public void serverClockWithinToleranceSetsAutotimechk() throws Exception {
		ActivityController<chsangstunew> c = screen("1130", "1230", LIMIT10).start();
		// The server answers at 12:59:59 and the screen reads the answer after 13:00:00.
		clockReads(46799000L);
		c.resume();
		// The sleep lets the real clock pass 13:00:00. The server shares this JVM's default zone,
		// so its time and the screen's come from one clock.
		Thread.sleep(1500);
		waitFor(() -> chsangstunew.autotimechk != 0);
		assertEquals(1, chsangstunew.autotimechk);
	}

	@Test
	public void toastIsReusedAndLeavingStopsReceiverAndAnimation() throws Exception {
		ActivityController<chsangstunew> c = screen("1130", "1230", LIMIT10).start().resume();
		// A second toastshow reuses the Toast held in t and shows the new text.
		c.get().toastshow("a");
		Toast first = chsangstunew.t;
		c.get().toastshow("b");
		assertSame(first, chsangstunew.t);
		assertEquals("b", ShadowToast.getTextOfLatestToast());
		// After destroy, no animation frame is queued and no receiver stays registered.
		c.pause().stop().destroy();
		assertFalse(c.get().anihandler.hasMessages(0));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
