/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no package registry here
 * serves: a small replacement written from this app's calls, working over Android's USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that are serial adapters.
 */
public final class UsbSerialProber {
    // Vendors of the adapters the app knows by name: FTDI, Silicon Labs, Prolific, QinHeng.
    private static final int[] SERIAL_VENDORS = {0x0403, 0x10C4, 0x067B, 0x1A86};

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Returns a driver for each attached device of a known serial vendor or with a CDC data
     * interface.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isKnownVendor(device.getVendorId()) || findDataInterface(device) != null)
                drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }

    private static boolean isKnownVendor(int vendorId) {
        for (int vendor : SERIAL_VENDORS) {
            if (vendor == vendorId)
                return true;
        }
        return false;
    }

    /**
     * The device's CDC data interface, or null.
     */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                return device.getInterface(i);
        }
        return null;
    }
}
