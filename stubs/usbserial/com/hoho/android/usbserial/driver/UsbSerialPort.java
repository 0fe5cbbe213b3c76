/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no package registry here
 * serves: a small replacement written from this app's calls, working over Android's USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The serial port of an adapter: its bulk IN and OUT endpoints, with the line settings sent as a
 * CDC SET_LINE_CODING control transfer.
 */
public final class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /**
     * Claims the data interface (the CDC data interface, else the first one with bulk endpoints)
     * and finds its bulk IN and OUT endpoints.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        UsbInterface found = UsbSerialProber.findDataInterface(device);
        for (int i = 0; found == null && i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getEndpointCount() >= 2)
                found = device.getInterface(i);
        }
        if (found == null || !connection.claimInterface(found, true))
            throw new IOException("no serial interface to claim");
        for (int i = 0; i < found.getEndpointCount(); i++) {
            UsbEndpoint endpoint = found.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                readEndpoint = endpoint;
            else
                writeEndpoint = endpoint;
        }
        if (readEndpoint == null || writeEndpoint == null) {
            connection.releaseInterface(found);
            throw new IOException("no bulk endpoints");
        }
        this.connection = connection;
        this.dataInterface = found;
    }

    /**
     * Sends baud rate, data bits, stop bits (1, 3 for 1.5, 2) and parity as the 7-byte line coding.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int stopBitsCode = stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0;
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBitsCode, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, dataInterface.getId(),
                lineCoding, lineCoding.length, 5000) < 0)
            throw new IOException("line settings refused");
    }

    /**
     * Writes all bytes by bulk transfer; a timeout of 0 waits as long as it takes.
     */
    public void write(byte[] src, int timeout) throws IOException {
        int offset = 0;
        while (offset < src.length) {
            int written = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
            if (written <= 0)
                throw new IOException("write failed after " + offset + " bytes");
            offset += written;
        }
    }

    /**
     * Reads one packet at most; a timeout of 0 waits for data through a queued request, which
     * close() ends.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null)
            throw new IOException("port closed");
        int length = Math.min(dest.length, readEndpoint.getMaxPacketSize());
        if (timeout != 0)
            return Math.max(0, connection.bulkTransfer(readEndpoint, dest, length, timeout));
        if (readRequest == null) {
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
        }
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
        if (!readRequest.queue(buffer) || connection.requestWait() != readRequest)
            throw new IOException("read failed");
        return buffer.position();
    }

    public void close() throws IOException {
        if (readRequest != null)
            readRequest.close();
        readRequest = null;
        if (connection != null) {
            connection.releaseInterface(dataInterface);
            connection.close();
        }
        connection = null;
    }
}
