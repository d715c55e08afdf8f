/*
 * Part of the ZC001 stand-in: Robolectric's UsbRequest, queued on a ShadowZC001Connection that
 * fills its buffer with the stand-in's replies.
 */
package zc001;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowZC001Request {

    @RealObject
    private UsbRequest realRequest;

    private UsbDeviceConnection connection;
    ByteBuffer buffer;

    /**
     * Ignores the endpoint and always succeeds, whereas Android's UsbRequest can fail to
     * initialize.
     */
    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        this.buffer = buffer;
        return connection != null && ((ShadowZC001Connection) Shadow.extract(connection)).queue(realRequest);
    }

    @Implementation
    protected boolean cancel() {
        return connection != null && ((ShadowZC001Connection) Shadow.extract(connection)).cancel(realRequest);
    }

    @Implementation
    protected void close() {
        cancel();
        connection = null;
    }
}
