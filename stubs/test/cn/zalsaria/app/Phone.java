package cn.zalsaria.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the phone, which is not here: it plugs in the stand-in tablet (-Dtablet=product
 * name, none without it; -Dpermitted=false leaves it unpermitted), sets the language (-Dlang) and
 * Android release (-Drelease), starts MainActivity as Android does, taps as -Dtaps=mobile,normal,unplug
 * says and prints what the screen and the tablet show.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	@Test
	public void start() {
		String tablet = System.getProperty("tablet");
		UsbDevice device = tablet == null ? null : Tablet.plugIn(tablet, !"false".equals(System.getProperty("permitted")));
		if (System.getProperty("lang") != null) {
			Locale.setDefault(new Locale(System.getProperty("lang")));
		}
		if (System.getProperty("release") != null) {
			ShadowBuild.setVersionRelease(System.getProperty("release"));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(screen(activity));
		if (!Tablet.Host.permissionRequests.isEmpty()) {
			System.out.println("asked for permission: " + shadowOf(Tablet.Host.permissionRequests.get(0)).getSavedIntent().getAction());
		}
		if (device == null) {
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("3 s later, finishing: " + activity.isFinishing());
		}
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.equals("unplug")) {
				Tablet.unplug(device);
				shadowOf(getMainLooper()).idle();
				System.out.println("unplugged\n" + screen(activity));
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
				System.out.println("500 ms later, finishing: " + activity.isFinishing());
			} else if (!tap.isEmpty()) {
				int before = Tablet.received.size();
				tap(activity, tap.equals("mobile") ? R.id.btSet : R.id.btUnSet);
				System.out.println("tap " + tap + ", the tablet got:");
				Tablet.received.subList(before, Tablet.received.size()).forEach(line -> System.out.println("  " + line));
			}
		}
	}

	/** Taps the button and waits the 100 ms after which the app sends its reports. */
	static void tap(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The title, infoTxt and each button's text, whether it is enabled and whether it is hidden. */
	static String screen(MainActivity activity) {
		StringBuilder screen = new StringBuilder("title: " + activity.getTitle() + "\ninfoTxt: " + ((TextView) activity.findViewById(R.id.infoTxt)).getText());
		for (int id : new int[] {R.id.btSet, R.id.btUnSet}) {
			Button button = activity.findViewById(id);
			screen.append("\nbutton: ").append(button.getText()).append(button.isEnabled() ? ", enabled" : ", disabled")
					.append(button.isShown() ? "" : ", hidden");
		}
		return screen.toString();
	}
}
