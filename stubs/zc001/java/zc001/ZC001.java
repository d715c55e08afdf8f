/*
 * Stand-in for the ZC001 lighting controller, a device that is not rebuilt here. It answers the
 * protocol in ../shared/ZC001.md, computing each reply from its own state and the bytes it got,
 * and is plugged into Robolectric's USB host by attach().
 */
package zc001;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZC001 {

    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x2001;

    private static final int ENQ = 0x05;
    private static final int CR = 0x0D;
    private static final int SETTINGS = 0x000B;
    private static final int CLOCK = 0x0512;
    private static final int STATUS_REGISTER = 0x02;
    private static final int CALIBRATING = 0x10;

    /** The stand-in behind each attached device, by device name. */
    static final Map<String, ZC001> ATTACHED = new ConcurrentHashMap<>();

    private int id = 0x01;
    private final int[] words = new int[0x10000];
    private int calibrationReads = 0;
    private int baudRate = 0;
    private final StringBuilder line = new StringBuilder();

    public ZC001() {
        int[] settings = {0x55AA, 300, -120, 5, 100, 60, 0x1234, 755};
        for (int i = 0; i < settings.length; i++) {
            words[SETTINGS + i] = settings[i] & 0xFFFF;
        }
        int[] clock = {0, 0, 0, 0, 2026, 1, 1, 4};
        for (int i = 0; i < clock.length; i++) {
            words[CLOCK + i] = clock[i];
        }
    }

    /**
     * Attaches a USB device with one bulk IN / bulk OUT interface, backed by a fresh stand-in, to
     * the context's UsbManager, with permission granted.
     */
    public static ZC001 attach(Context context) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "ZC001 serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "ZC001", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "ZC001 maker",
                "ZC001", "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        ZC001 controller = new ZC001();
        ATTACHED.put(DEVICE_NAME, controller);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return controller;
    }

    /** Unplugs every attached device: the UsbManager drops it and its stand-in answers no more. */
    public static void detach(Context context) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : new ArrayList<>(usb.getDeviceList().values())) {
            shadowOf(usb).removeUsbDevice(device);
            ATTACHED.remove(device.getDeviceName());
        }
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized int getWord(int address) {
        return words[address & 0xFFFF];
    }

    /** The baud rate of the last line coding received, 0 before any. */
    public synchronized int getBaudRate() {
        return baudRate;
    }

    synchronized void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /** Takes bytes from the host and returns the replies they complete, one chunk each. */
    synchronized List<byte[]> receive(byte[] data) {
        List<byte[]> replies = new ArrayList<>();
        for (byte b : data) {
            if (b == ENQ) {
                replies.add(new byte[] {ENQ});
            } else if (b == CR) {
                String reply = answer(line.toString());
                line.setLength(0);
                if (reply != null) {
                    replies.add((reply + "\r").getBytes());
                }
            } else {
                line.append((char) (b & 0xFF));
            }
        }
        return replies;
    }

    /** The reply to one frame, without its CR, or null where the controller stays silent. */
    private String answer(String frame) {
        if (frame.equals("IR*")) {
            return "IR" + hex(id, 2) + "*";
        }
        if (frame.length() < 6 || frame.charAt(0) != '@' || !frame.endsWith("*")) {
            return null;
        }
        String checked = frame.substring(0, frame.length() - 3);
        if (parse(frame.substring(1, 3)) != id
                || parse(frame.substring(frame.length() - 3, frame.length() - 1)) != fcs(checked)) {
            return null;
        }
        String head = "@" + hex(id, 2);
        String body = command(checked.substring(3));
        if (body == null) {
            return null;
        }
        return head + body + hex(fcs(head + body), 2) + "*";
    }

    private String command(String body) {
        int n = body.length();
        if (body.startsWith("IW") && n == 4 && parse(body.substring(2)) >= 0) {
            id = parse(body.substring(2));
            return body;
        }
        if (body.startsWith("RXI") && n == 9) {
            return readWords("RXI", body.substring(3, 7), body.substring(7, 9));
        }
        if (body.startsWith("WXI") && n >= 9 && parse(body.substring(7, 9)) >= 0
                && n == 9 + 4 * parse(body.substring(7, 9))) {
            return writeWords("WXI", body.substring(3, 7), body.substring(9));
        }
        if (body.startsWith("Wb") && n == 8 && parse(body.substring(2, 6)) >= 0 && parse(body.substring(6)) >= 0) {
            // 0413 saves the settings, which this stand-in keeps anyway
            if (parse(body.substring(2, 6)) == 0x0414 && parse(body.substring(6)) == 0xFF) {
                calibrationReads = 3;
            }
            return "Wb";
        }
        if (body.startsWith("RR") && n == 4 && parse(body.substring(2)) >= 0) {
            int value = 0;
            if (parse(body.substring(2)) == STATUS_REGISTER && calibrationReads > 0) {
                calibrationReads--;
                value = CALIBRATING;
            }
            return "RR" + hex(value, 2);
        }
        if (body.startsWith("RR") && n == 10) {
            return readWords("RR", body.substring(2, 6), body.substring(6));
        }
        if (body.startsWith("WR") && n >= 6) {
            return writeWords("WR", body.substring(2, 6), body.substring(6));
        }
        if (body.equals("RV$1")) {
            return "RV$" + (calibrationReads > 0 ? "CAL " + calibrationReads : "READY");
        }
        return null;
    }

    private String readWords(String reply, String address, String count) {
        int from = parse(address);
        int n = parse(count);
        if (from < 0 || n < 0) {
            return null;
        }
        StringBuilder out = new StringBuilder(reply);
        if (reply.equals("RR")) {
            out.append(hex(n, 2));
        }
        for (int i = 0; i < n; i++) {
            out.append(hex(words[(from + i) & 0xFFFF], 4));
        }
        return out.toString();
    }

    private String writeWords(String reply, String address, String data) {
        int from = parse(address);
        if (from < 0 || data.length() % 4 != 0) {
            return null;
        }
        int[] values = new int[data.length() / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = parse(data.substring(4 * i, 4 * i + 4));
            if (values[i] < 0) {
                return null;
            }
        }
        for (int i = 0; i < values.length; i++) {
            words[(from + i) & 0xFFFF] = values[i];
        }
        return reply;
    }

    /** The value of a string of hex digits, or -1 when it holds anything else. */
    private static int parse(String digits) {
        if (digits.isEmpty()) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = Character.digit(digits.charAt(i), 16);
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }

    private static int fcs(String text) {
        int xor = 0;
        for (int i = 0; i < text.length(); i++) {
            xor ^= text.charAt(i);
        }
        return xor & 0xFF;
    }

    private static String hex(int value, int digits) {
        String text = Integer.toHexString(value).toUpperCase();
        while (text.length() < digits) {
            text = "0" + text;
        }
        return text;
    }
}
