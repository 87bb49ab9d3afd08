package cn.zalsaria.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one chosen device and at most one open connection with a claimed interface.
 */
class UsbClass {	
	public UsbDevice			device;
	public UsbManager			manager;
	public UsbInterface			intf;
	public UsbDeviceConnection	conn;
	HashMap<String, UsbDevice>	devices;
	private static final String	ACTION_USB_PERMISSION	= "cn.zalsaria.app.USB_PERMISSION";
	public Context myContext;
	
	public UsbClass(Context myContext) {
		manager = (UsbManager) myContext.getSystemService(Context.USB_SERVICE);
		this.myContext = myContext;
		if (manager != null) {
			// The device list is read once, so devices plugged in later are not found; a null
			// manager leaves it null and findDevice returns false.
			devices = manager.getDeviceList();
		}
	}
	
	public void setDevice(UsbDevice device) {
		this.device = device;
	}
	
	public boolean findDevice(int vid, int pid) {
		if (devices == null || devices.isEmpty()) return false;
		
		for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
			UsbDevice device = entry.getValue();
			// The first device matching both ids wins.
			if (device.getVendorId() == vid && device.getProductId() == pid) {
				if (manager.hasPermission(device)){
					Log.d("Debug", "Has Permission");
					setDevice(device);
					return true;
				}else{
					Log.e("Debug", "No Permission");
					// The permission request is asynchronous; the device is stored and true
					// returned either way.
					manager.requestPermission(device, PendingIntent.getBroadcast(this.myContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
					setDevice(device);
					return true;
				}
			}
		}

		return false;
	}
	
	public void claimInterface(int id) {
		if (device != null) {
			conn = manager.openDevice(device);
			if (conn != null) {
				intf = device.getInterface(id);
				// force = true lets the claim detach a kernel driver bound to the interface.
				conn.claimInterface(intf, true);
			}
		}
	}
	
	public void releaseInterface() {
		if (intf != null) {
			conn.releaseInterface(intf);
			intf = null;
			conn.close();
			conn = null;
		}
	}
	
	// HID SET_REPORT (feature report, id taken from the first byte)
	public boolean setReportFeature(byte[] r) {
		if (conn == null) return false;
		int len = r.length;
		// High byte 3 marks a feature report and the low byte is the report id, e.g. 0x08 gives
		// 0x0308.
		int val = 0x300 + r[0];
		// 0x21 is a host-to-device class request to an interface, and 9 is SET_REPORT. The call
		// has a 10 ms timeout and returns true only if every byte was sent; with no open connection
		// nothing is sent.
		return conn.controlTransfer(0x21, 9, val, intf.getId(), r, len, 10) == len;
	}
}
