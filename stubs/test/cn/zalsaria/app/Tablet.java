package cn.zalsaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the USB graphics tablet (vendor 0x08f2, product 0x6811), a device that is not here:
 * it plugs into Robolectric's UsbManager, takes what the app sends as a shadow of each
 * UsbDeviceConnection, and can be unplugged. Host keeps the permission requests Android would get
 * and opens no device that is not permitted.
 */
@Implements(UsbDeviceConnection.class)
public class Tablet extends ShadowUsbDeviceConnection {
	/** What the tablet got, in order: "claim 2", each control transfer as hex, "release 2", "close". */
	public static final List<String> received = new ArrayList<>();

	public static UsbDevice plugIn(String productName, boolean permitted) {
		return plugIn("/dev/bus/usb/001/002", 0x6811, productName, permitted);
	}

	/** Plugs a device in afresh: Robolectric does not reset these lists between tests. */
	public static UsbDevice plugIn(String name, int productId, String productName, boolean permitted) {
		received.clear();
		Host.permissionRequests.clear();
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {
			new UsbInterface(0, 0, null, 3, 0, 0),
			new UsbInterface(1, 0, null, 3, 0, 0),
			new UsbInterface(2, 0, null, 3, 0, 0),
		});
		UsbDevice device = new UsbDevice.Builder(name, 0x08f2, productId, 0, 0, 0, "Tablet maker",
				productName, "1.0", new UsbConfiguration[] {configuration}, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	/** Pulls the device out: Android drops it and tells the apps that it is detached. */
	public static void unplug(UsbDevice device) {
		shadowOf(usbManager()).removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		received.add("claim " + intf.getId());
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		received.add("release " + intf.getId());
		return true;
	}

	@Implementation
	protected void close() {
		received.add("close");
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		StringBuilder transfer = new StringBuilder(String.format("%02x %02x %04x %04x", requestType, request, value, index));
		for (int i = 0; i < length; i++) {
			transfer.append(String.format(" %02x", buffer[i]));
		}
		received.add(transfer.toString());
		return length;
	}

	@Implements(UsbManager.class)
	public static class Host extends ShadowUsbManager {
		public static final List<PendingIntent> permissionRequests = new ArrayList<>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
			permissionRequests.add(pendingIntent);
		}

		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			return hasPermission(device) ? super.openDevice(device) : null;
		}
	}
}
