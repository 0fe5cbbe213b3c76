/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no package registry here
 * serves: a small replacement written from this app's calls, working over Android's USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * A USB serial adapter with its one port.
 */
public final class UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new UsbSerialPort(device);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
