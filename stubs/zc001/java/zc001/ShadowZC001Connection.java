/*
 * Part of the ZC001 stand-in: Robolectric's UsbDeviceConnection, carrying the app's bytes to the
 * stand-in behind the device and its replies back to a queued UsbRequest at once.
 */
package zc001;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowZC001Connection {

    private static final int SET_LINE_CODING = 0x20;

    @RealObject
    private UsbDeviceConnection realConnection;

    private final Deque<byte[]> incoming = new ArrayDeque<>();
    private final Deque<UsbRequest> queued = new ArrayDeque<>();
    private final Deque<UsbRequest> completed = new ArrayDeque<>();
    private boolean closed = false;

    private ZC001 controller() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return ZC001.ATTACHED.get(device.getDeviceName());
    }

    /**
     * Succeeds while the connection is open, for any interface and ignoring force, whereas
     * Android's claim asks the kernel and can fail.
     */
    @Implementation
    protected synchronized boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Implementation
    protected synchronized boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        queued.clear();
        notifyAll();
    }

    /**
     * Requests other than SET_LINE_CODING are not sent anywhere but still report success, and the
     * timeout is ignored.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        ZC001 controller = controller();
        synchronized (this) {
            if (closed || controller == null) {
                return -1;
            }
        }
        if (request == SET_LINE_CODING && length >= 4) {
            controller.setBaudRate(ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
        return length;
    }

    /**
     * A bulk read from an IN endpoint gives -1 here, though Android performs it, and the timeout
     * is ignored.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        ZC001 controller = controller();
        synchronized (this) {
            if (closed || controller == null || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                return -1;
            }
        }
        for (byte[] reply : controller.receive(Arrays.copyOfRange(buffer, offset, offset + length))) {
            deliver(reply);
        }
        return length;
    }

    /** Returns the next completed request, waiting up to timeout ms (0: for ever); null once closed. */
    @Implementation
    protected synchronized UsbRequest requestWait(long timeout) throws TimeoutException {
        long end = System.currentTimeMillis() + timeout;
        while (completed.isEmpty()) {
            if (closed) {
                return null;
            }
            long left = end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                throw new TimeoutException();
            }
            try {
                wait(timeout > 0 ? left : 0);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return completed.poll();
    }

    synchronized boolean queue(UsbRequest request) {
        if (closed) {
            return false;
        }
        queued.add(request);
        fill();
        return true;
    }

    synchronized boolean cancel(UsbRequest request) {
        return queued.remove(request);
    }

    private synchronized void deliver(byte[] chunk) {
        if (!closed) {
            incoming.add(chunk);
            fill();
        }
    }

    /** Fills queued requests from the incoming chunks, splitting a chunk that a buffer can't hold. */
    private void fill() {
        while (!incoming.isEmpty() && !queued.isEmpty()) {
            UsbRequest request = queued.poll();
            ByteBuffer buffer = ((ShadowZC001Request) Shadow.extract(request)).buffer;
            byte[] chunk = incoming.poll();
            int n = Math.min(buffer.remaining(), chunk.length);
            buffer.put(chunk, 0, n);
            if (n < chunk.length) {
                incoming.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            }
            completed.add(request);
        }
        notifyAll();
    }
}
