/*
 * Checks MainActivity under Robolectric against a simulated USB tablet, with no real device. Each
 * test plugs in a tablet through Tablet.plugIn, which also empties Tablet.received and
 * Tablet.Host.permissionRequests, so tests share those static lists but start with them clear. The
 * test then starts the activity, drives it with Phone.tap or the main looper, and compares
 * Phone.screen text or the recorded USB traffic. Timing checks move the looper's clock by exact
 * amounts to pin down the app's delayed steps.
 */
package cn.zalsaria.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Expected Phone.screen text once a permitted or unpermitted T605 is attached: both buttons
	 * enabled and none hidden.
	 */
	private static final String CONNECTED = "title: Tablet Mode Set \ninfoTxt: Graphic Tablet \nPen Tablet T605\nConnected\n"
			+ "button: Set Tablet to MobileMode, enabled\nbutton: Set Tablet to NormalMode, enabled";
	private static final String NO_TABLET = "infoTxt: No Tablet Device Found!\n Please Plug In Tablet\n";
	/**
	 * The first report bytes sent for btSet and btUnSet on a T605; the fourth byte is 02 here,
	 * while modelByteFollowsTheProductName expects 00 and 01 for other names.
	 */
	private static final String MOBILE = "08 06 00 02 01 00 00 00", NORMAL = "08 06 00 00 00 00 00 00";

	private static MainActivity start() {
		// setup() takes the activity through create, start and resume, so receivers are registered
		// and any delayed finish is already posted.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** What the tablet gets for taps with these first reports: claim, both SET_REPORTs, release, close. */
	private static List<String> reports(String secondReport, String... firstReports) {
		List<String> reports = new ArrayList<>();
		for (String firstReport : firstReports) {
			// Each tap adds exactly five entries in this order, so two first reports give ten
			// entries.
			reports.addAll(List.of("claim 2", "21 09 0308 0002 " + firstReport, "21 09 0308 0002 " + secondReport, "release 2", "close"));
		}
		return reports;
	}

	/** The delay was posted at some uptime from {@code from} to now, since starting moves the clock on. */
	private static void assertFinishesAfter(MainActivity activity, long from, long millis) {
		long now = SystemClock.uptimeMillis();
		// Example: from=1000, millis=3000, now=1200 moves the clock 2799 ms to 3999, one ms before
		// the earliest possible deadline. The next step moves 201 ms more, to 4200, the latest
		// possible deadline.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(from + millis - 1 - now));
		assertFalse(activity.isFinishing());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - from + 1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startsWithThePermittedTablet() {
		Tablet.plugIn("Pen Tablet T605", true);
		assertEquals(CONNECTED, Phone.screen(start()));
		assertTrue(Tablet.Host.permissionRequests.isEmpty());
	}

	@Test
	public void asksForPermissionForAnUnpermittedTablet() {
		Tablet.plugIn("Pen Tablet T605", false);
		MainActivity activity = start();
		assertEquals(CONNECTED, Phone.screen(activity));
		PendingIntent request = Tablet.Host.permissionRequests.get(0);
		assertTrue(shadowOf(request).isBroadcast());
		// Tablet.Host records the request and returns null from openDevice for an unpermitted
		// device, so the later tap sends nothing.
		assertEquals("cn.zalsaria.app.USB_PERMISSION", shadowOf(request).getSavedIntent().getAction());
		Phone.tap(activity, R.id.btSet);
		assertTrue(Tablet.received.isEmpty());
	}

	@Test
	public void closesThreeSecondsAfterStartingWithNoTablet() {
		// Running a whole lifecycle first checks that destroying the activity unregisters every
		// receiver it registered.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		// Read before starting, because setup itself moves the clock forward.
		long started = SystemClock.uptimeMillis();
		MainActivity activity = start();
		assertEquals("title: Tablet Mode Set \n" + NO_TABLET + "button: Mobile, disabled\nbutton: Normal, disabled", Phone.screen(activity));
		assertFinishesAfter(activity, started, 3000);
	}

	@Test
	public void setsMobileModeAfterATap() {
		Tablet.plugIn("Pen Tablet T605", true);
		MainActivity activity = start();
		activity.findViewById(R.id.btSet).performClick();
		// 99 ms is one short of the 100 ms delay, so nothing is sent until the final millisecond.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(99));
		assertTrue(Tablet.received.isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(reports("08 01 00 ff f0 00 ff f0", MOBILE), Tablet.received);
	}

	@Test
	public void setsNormalModeAfterATap() {
		Tablet.plugIn("Pen Tablet T605", true);
		Phone.tap(start(), R.id.btUnSet);
		assertEquals(reports("08 01 00 ff f0 00 ff f0", NORMAL), Tablet.received);
	}

	@Test
	public void closesHalfASecondAfterTheTabletIsUnplugged() {
		UsbDevice device = Tablet.plugIn("Pen Tablet T605", true);
		MainActivity activity = start();
		Tablet.unplug(device);
		// Taken before idle(), since idle() delivers the detach broadcast that posts the 500 ms
		// finish.
		long unplugged = SystemClock.uptimeMillis();
		shadowOf(getMainLooper()).idle();
		// After the detach, btSet is hidden but btUnSet stays enabled, and a tap on it still
		// reaches no tablet.
		assertEquals("title: Tablet Mode Set \n" + NO_TABLET + "button: Set Tablet to MobileMode, enabled, hidden\n"
				+ "button: Set Tablet to NormalMode, enabled", Phone.screen(activity));
		Phone.tap(activity, R.id.btUnSet);
		assertTrue(Tablet.received.isEmpty());
		assertFinishesAfter(activity, unplugged, 500);
	}

	@Test
	public void pluggingInTheTabletStartsTheApp() throws Exception {
		ActivityInfo activity = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
				new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals(MainActivity.class.getName(), activity.name);
		assertEquals(R.xml.device_filter, activity.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		XmlResourceParser filter = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.device_filter);
		// Skips parser events until the first usb-device start tag, whose ids must match the ones
		// Tablet.plugIn gives the device.
		while (filter.next() != XmlPullParser.START_TAG || !filter.getName().equals("usb-device")) {
		}
		assertEquals(0x08f2, filter.getAttributeIntValue(null, "vendor-id", 0));
		assertEquals(0x6811, filter.getAttributeIntValue(null, "product-id", 0));
	}

	@Test
	public void modelByteFollowsTheProductName() {
		List<String> firstReports = new ArrayList<>();
		for (String name : new String[] {"Pen Tablet G12", "Pen Tablet X1"}) {
			UsbDevice device = Tablet.plugIn(name, true);
			Phone.tap(start(), R.id.btSet);
			// plugIn cleared received, so index 1 is the first control transfer after "claim 2".
			firstReports.add(Tablet.received.get(1));
			Tablet.unplug(device);
		}
		assertEquals(List.of("21 09 0308 0002 08 06 00 00 01 00 00 00", "21 09 0308 0002 08 06 00 01 01 00 00 00"), firstReports);
	}

	@Test
	public void release14GetsItsOwnReportAndTitle() {
		// Under release 14 the title gains " V14" and the second report changes for both taps,
		// while the first reports stay the same.
		ShadowBuild.setVersionRelease("14");
		Tablet.plugIn("Pen Tablet T605", true);
		MainActivity activity = start();
		assertEquals("Tablet Mode Set V14", activity.getTitle().toString());
		Phone.tap(activity, R.id.btSet);
		Phone.tap(activity, R.id.btUnSet);
		assertEquals(reports("08 01 00 47 70 00 ff f0", MOBILE, NORMAL), Tablet.received);
	}

	@Test
	public void speaksChineseUnderAZhLocale() {
		Locale.setDefault(Locale.CHINA);
		// The first start has no tablet plugged in, so the no-tablet text is in Chinese; the
		// tablet is plugged in only after that.
		assertTrue(Phone.screen(start()).startsWith("title: 数位板模式设置 \ninfoTxt: 未发现数位板\n 请插入数位板\n"));
		UsbDevice device = Tablet.plugIn("Pen Tablet T605", true);
		MainActivity activity = start();
		assertEquals("title: 数位板模式设置 \ninfoTxt: 数位板\nPen Tablet T605\n已连接\n"
				+ "button: 设置数位板到手机模式, enabled\nbutton: 设置数位板到电脑模式, enabled", Phone.screen(activity));
		Tablet.unplug(device);
		shadowOf(getMainLooper()).idle();
		assertTrue(Phone.screen(activity).contains("infoTxt: 未发现数位板\n 请插入数位板\n"));
	}

	@Test
	public void ignoresTheDetachOfAnotherDevice() {
		Tablet.plugIn("Pen Tablet T605", true);
		MainActivity activity = start();
		// A second device at another path with product 0x6812 is plugged in and then detached;
		// three seconds later the screen is unchanged and the activity has not finished.
		Tablet.unplug(Tablet.plugIn("/dev/bus/usb/001/003", 0x6812, "Pen Tablet T605", true));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(CONNECTED, Phone.screen(activity));
		assertFalse(activity.isFinishing());
	}
}
