/*
 * Switches a USB graphics tablet between two modes by sending HID feature reports from a single
 * screen. onCreate looks up the device through UsbClass, shows its product name and wires two
 * buttons. Each click stores the chosen mode in the shared mobile flag and posts SetModeRunnable
 * to the main-thread handler. The runnable claims interface 2, sends two feature reports and then
 * releases the interface. A detach receiver clears the stored device and finishes the activity
 * shortly after that tablet is unplugged.
 */
package cn.zalsaria.app;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends Activity {
	private UsbClass	usbClass;
	private boolean		mobile	= true;
	private TextView	infoTxt;
	private Button		btSet, btUnSet;
	private Handler		handler	= new Handler();
	private Runnable	exitRunnable = new ExitRunnable(), setModeRunnable = new SetModeRunnable();
	private BroadcastReceiver	usbDetach	= new UsbDetachReceiver();

	private void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log.e("Error", e.toString());
		}
	}


	/**
	 * Finishes the activity; onDestroy unregisters the detach receiver registered in onResume.
	 */
	class ExitRunnable implements Runnable {
		@Override
		public void run() {
			finish();
		}
	}

	class BtSetListener implements View.OnClickListener {
		public void onClick(View v) {
			mobile = true;
			// The reports go out 100 ms later on the main thread, and SetModeRunnable reads
			// mobile only when it runs, so it always acts on the latest click.
			handler.postDelayed(setModeRunnable, 100);
		}
	}

	class BtUnSetListener implements View.OnClickListener {
		public void onClick(View v) {
			mobile = false;
			handler.postDelayed(setModeRunnable, 100);
		}
	}

	class SetModeRunnable implements Runnable {
		@Override
		public void run() {
			Log.d("Debug", String.valueOf(mobile));
			if (mobile) {
				mobileMode();
			} else {
				normalMode();
			}
		}
	}

	class UsbDetachReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the device found in onCreate counts, so unplugging any other USB device leaves
			// the screen unchanged.
			if (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE).equals(usbClass.device)) {
				usbClass.devices = null;
				usbClass.device = null;

				if (isZh()) {
					infoTxt.setText("未发现数位板\n 请插入数位板");
				} else {
					infoTxt.setText("No Tablet Device Found!\n Please Plug In Tablet");
				}

				btSet.setVisibility(View.INVISIBLE);

				// The 500 ms delay keeps the message on screen briefly before finish runs.
				handler.postDelayed(exitRunnable, 500);
			}
		}
	}

	// Value for byte 3 of the mode report, depending on the tablet model
	private byte typeByte() {
		// Name checks run in order, so a name matching both lists gets 0x02. A missing device, a
		// null name or no match falls back to 0x01; for example, a name containing "T906" gives
		// 0x00.
		if (usbClass.device != null) {
			String productName = usbClass.device.getProductName();
			if (productName != null) {
				if (productName.contains("T605") ||
				productName.contains("T505") || productName.contains("T503")) {
					return 0x02;
				}
				if (productName.contains("T1161") ||
				productName.contains("T906") || productName.contains("T506") ||
				productName.contains("T501") || productName.contains("G12") ||
				productName.contains("i6")) {
					return 0x00;
				}
			}
		}
		return 0x01;
	}

	private boolean isZh() {
		return Locale.getDefault().getLanguage().equals("zh");
	}

	private boolean is14() {
		// This is an exact string match, so a release such as "14.1" or "15" takes the non-14
		// branch everywhere.
		return Build.VERSION.RELEASE.equals("14");
	}

	private void mobileMode() {
		// If openDevice returns null, conn and intf stay null, so both reports return false
		// without sending and releaseInterface does nothing.
		usbClass.claimInterface(2);

		byte[] report = new byte[]{
			0x08,
			0x06,
			0x00,
			0x00,
			0x01,
			0x00,
			0x00,
			0x00,
		};

		// Only byte 3 depends on the model; normalMode sends the same report with bytes 3 and 4
		// left at zero.
		report[3] = typeByte();
		usbClass.setReportFeature(report);

		// The two variants of the second report differ only in bytes 3 and 4.
		if (is14()) {
			report = new byte[]{
				0x08,
				0x01,
				0x00,
				0x47,
				0x70,
				0x00,
				(byte) 0xff,
				(byte) 0xf0,
			};
			usbClass.setReportFeature(report);
		} else {

			report = new byte[]{
				0x08,
				0x01,
				0x00,
				(byte) 0xff,
				(byte) 0xf0,
				0x00,
				(byte) 0xff,
				(byte) 0xf0,
			};
			usbClass.setReportFeature(report);
		}

		// Each mode change opens its own connection and closes it here, so no connection stays
		// open between clicks.
		usbClass.releaseInterface();
	}

	private void normalMode() {
		usbClass.claimInterface(2);
		byte[] report = new byte[]{
			0x08,
			0x06,
			0x00,
			0x00,
			0x00,
			0x00,
			0x00,
			0x00,
		};
		usbClass.setReportFeature(report);

		// These second reports match mobileMode's byte for byte, so the two modes differ only in
		// the first report.
		if (is14()) {
			report = new byte[]{
				0x08,
				0x01,
				0x00,
				0x47,
				0x70,
				0x00,
				(byte) 0xff,
				(byte) 0xf0,
			};
			usbClass.setReportFeature(report);
		} else {
			report = new byte[]{
				0x08,
				0x01,
				0x00,
				(byte) 0xff,
				(byte) 0xf0,
				0x00,
				(byte) 0xff,
				(byte) 0xf0,
			};
			usbClass.setReportFeature(report);
		}

		usbClass.releaseInterface();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter detachFilter = new IntentFilter();
		detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The receiver is registered here and unregistered only in onDestroy.
		registerReceiver(usbDetach, detachFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(usbDetach);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);

		//设置视图
		setContentView(R.layout.main);

		usbClass = new UsbClass(this);
		infoTxt = findViewById(R.id.infoTxt);
		btSet = findViewById(R.id.btSet);
		btUnSet = findViewById(R.id.btUnSet);

		// findDevice also returns true while permission is still pending, so this branch can run
		// before access is granted.
		if (!usbClass.findDevice(0x08f2, 0x6811)) {
			if (isZh()) {
				infoTxt.setText("未发现数位板\n 请插入数位板");
			} else {
				infoTxt.setText("No Tablet Device Found!\n Please Plug In Tablet");
			}

			// With no device, both buttons stay disabled and the activity closes after 3 seconds.
			btSet.setEnabled(false);
			btUnSet.setEnabled(false);
			handler.postDelayed(exitRunnable, 3000);
		} else {
			if (isZh()) {
				// findDevice returned true, so usbClass.device is set, although access may not yet
				// be granted.
				infoTxt.setText("数位板\n" + usbClass.device.getProductName() + "\n已连接");
				btSet.setText("设置数位板到手机模式");
				btUnSet.setText("设置数位板到电脑模式");
			} else {
				btSet.setText("Set Tablet to MobileMode");
				btUnSet.setText("Set Tablet to NormalMode");
				infoTxt.setText("Graphic Tablet \n" + usbClass.device.getProductName() + "\nConnected");
			}

			Log.d("Debug", "Initial Set");
		}
		// On other releases the title ends with a trailing space and no suffix.
		String version = "";
		if (is14()) {
			version = "V14";
		}

		if (isZh()) {
			setTitle("数位板模式设置 " + version);
		} else {
			setTitle("Tablet Mode Set " + version);
		}



		// Listeners are attached in both branches, but the disabled buttons cannot fire them when
		// no tablet was found.
		btSet.setOnClickListener(new BtSetListener());
		btUnSet.setOnClickListener(new BtUnSetListener());
	}
}
