/*
 * Replacement for the usb-serial library, which no package registry serves: a small version
 * written from this app's calls, doing real I/O through Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Gives a driver with one port for the first interface that has a bulk IN and a bulk OUT
     * endpoint, or null when the device has none.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                return new UsbSerialDriver(device, new UsbSerialPort(usbInterface, readEndpoint, writeEndpoint));
            }
        }
        return null;
    }
}
