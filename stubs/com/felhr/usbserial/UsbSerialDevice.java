// Stand-in for the felHR85 UsbSerial driver (not served): only what HoTTAdapter and UsbService use.
// Its bytes go to and come from the serial line of the device stand-in, attached with setSerialLine.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbSerialDevice {
	public static final int			DATA_BITS_8				= 8;
	public static final int			STOP_BITS_1				= 1;
	public static final int			PARITY_NONE				= 0;
	public static final int			FLOW_CONTROL_OFF	= 0;

	private static InputStream	fromDevice;
	private static OutputStream	toDevice;

	private boolean							isOpen						= false;

	/**
	 * attaches the device at the other end of the line: the app reads fromDevice and writes toDevice
	 */
	public static void setSerialLine(InputStream fromDevice, OutputStream toDevice) {
		UsbSerialDevice.fromDevice = fromDevice;
		UsbSerialDevice.toDevice = toDevice;
	}

	/**
	 * every USB device is taken for a serial adapter, the line decides what answers
	 */
	public static boolean isSupported(UsbDevice device) {
		return true;
	}

	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		return new UsbSerialDevice();
	}

	/**
	 * @return false while no line is attached
	 */
	public boolean syncOpen() {
		this.isOpen = fromDevice != null && toDevice != null;
		return this.isOpen;
	}

	public void syncClose() {
		this.isOpen = false;
	}

	// the line carries bytes as they are, its settings change nothing
	public void setBaudRate(int baudRate) {
	}

	public void setDataBits(int dataBits) {
	}

	public void setStopBits(int stopBits) {
	}

	public void setParity(int parity) {
	}

	public void setFlowControl(int flowControl) {
	}

	/**
	 * @return the number of bytes that arrived within timeoutMs (at most buffer.length), 0 if none, -1 if not open
	 */
	public int syncRead(byte[] buffer, int timeoutMs) {
		if (!this.isOpen) return -1;
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (fromDevice.available() == 0) {
				if (System.currentTimeMillis() >= end) return 0;
				Thread.sleep(1);
			}
			return fromDevice.read(buffer, 0, Math.min(buffer.length, fromDevice.available()));
		}
		catch (IOException e) {
			return 0;
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	/**
	 * @return the number of bytes written, -1 if not open or the line is broken
	 */
	public int syncWrite(byte[] buffer, int timeoutMs) {
		if (!this.isOpen) return -1;
		try {
			toDevice.write(buffer);
			toDevice.flush();
			return buffer.length;
		}
		catch (IOException e) {
			return -1;
		}
	}
}
