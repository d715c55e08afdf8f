/*
 * Replacement for the usb-serial library, which no package registry serves: a small version
 * written from this app's calls, doing real I/O through Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        this.ports = Collections.singletonList(port);
        port.driver = this;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
