/*
 * Replacement for the usb-serial library, which no package registry serves: a small version
 * written from this app's calls, doing real I/O through Android's USB host API.
 */
package com.hoho.android.usbserial.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * Reads the port through a UsbRequest on its IN endpoint and hands each chunk to the listener,
 * until stop() is called or a read fails.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    /** How long one wait for data lasts, and so how soon the reader ends after stop(). */
    private static final int READ_WAIT_MILLIS = 50;

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        UsbRequest request = new UsbRequest();
        try {
            UsbDeviceConnection connection = port.getConnection();
            UsbEndpoint endpoint = port.getReadEndpoint();
            if (connection == null || !request.initialize(connection, endpoint)) {
                throw new IOException("Port not open");
            }
            ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
            if (!request.queue(buffer)) {
                throw new IOException("Queueing a read failed");
            }
            while (running) {
                try {
                    if (connection.requestWait(READ_WAIT_MILLIS) == null) {
                        throw new IOException("Read failed");
                    }
                } catch (TimeoutException e) {
                    continue;
                }
                byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
                buffer.clear();
                if (data.length > 0) {
                    listener.onNewData(data);
                }
                if (!request.queue(buffer)) {
                    throw new IOException("Queueing a read failed");
                }
            }
        } catch (Exception e) {
            if (running) {
                listener.onRunError(e);
            }
        } finally {
            request.cancel();
            request.close();
        }
    }
}
