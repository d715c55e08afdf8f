/*
 * Replacement for the usb-serial library, which no package registry serves: a small version
 * written from this app's calls, doing real I/O through Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * One serial port on a bulk IN / bulk OUT interface. The line coding is set with the CDC
 * SET_LINE_CODING class request.
 */
public class UsbSerialPort {

    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    UsbSerialDriver driver;
    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    /** The open connection, or null while the port is closed. */
    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    /** Sends src in one bulk transfer and returns the number of bytes written. */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) {
            throw new IOException("Port not open");
        }
        int written = current.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
        if (written < 0) {
            throw new IOException("Write of " + src.length + " bytes failed");
        }
        return written;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2),
                (byte) parity,
                (byte) dataBits
        };
        int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
        if (sent < 0) {
            throw new IOException("Setting line coding failed");
        }
    }
}
