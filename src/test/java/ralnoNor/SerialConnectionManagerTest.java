/*
 * Checks SerialConnectionManager's framing and number helpers directly, a command sent with no
 * port behind it, and MainActivity's tenths conversions. The framing cases show appendID building
 * "@", a two-digit hex address, the command, a two-digit checksum and "*", and dropping the
 * address and checksum for a negative ID. The formatters and parsers are checked at their edges:
 * masking, zero padding, and zero for input that does not fit or cannot be parsed.
 */
package ralnoNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import src.com.hoho.android.usbserial.examples.MainActivity;
import zc001.ZC001;

@RunWith(RobolectricTestRunner.class)
public class SerialConnectionManagerTest {

    /**
     * JUnit 4 makes a new instance for each test, so every test gets a fresh manager, but the
     * static port state carries over between tests.
     */
    private final SerialConnectionManager conn = new SerialConnectionManager(null);

    @Test
    public void appendIdFramesAddressedCommandsWithTheirCheckSum() {
        // The checksum equals the XOR of the character codes of "@01IW05":
        // 0x40^0x30^0x31^0x49^0x57^0x30^0x35 = 0x5A. For "@01A" the codes cancel out to 0x00.
        assertEquals("@01IW055A*", conn.appendID("IW05", 1));
        assertEquals("@01A00*", conn.appendID("A", 1));
        // An address of 0x1FF keeps only its low byte, so the frame starts "@FF".
        assertEquals("@FF", conn.appendID("RR02", 0x1FF).substring(0, 3));
        // A negative address gives the bare command and "*", with no checksum.
        assertEquals("IR*", conn.appendID("IR", -1));
        assertEquals(0, conn.compute_FCS(""));
        // Only the low byte of a character counts, so U+0141 gives 0x41.
        assertEquals(0x41, conn.compute_FCS("\u0141"));
    }

    @Test
    public void hexFormattersPadAndMask() {
        // Each formatter keeps the low 8, 16 or 32 bits in upper-case hex: 0x1AB gives "AB", and
        // -120 taken as 16 bits is 0xFF88.
        assertEquals("05", conn.htoa2(5));
        assertEquals("AB", conn.htoa2(0x1AB));
        assertEquals("FF", conn.htoa2(-1));
        assertEquals("000A", conn.htoa4(10));
        assertEquals("2345", conn.htoa4(0x12345));
        assertEquals("FF88", conn.htoa4(-120));
        assertEquals("0000001F", conn.htoa8(31));
        assertEquals("FFFFFFFF", conn.htoa8(-1));
    }

    @Test
    public void decimalFormattersPadAndZeroWhatDoesNotFit() {
        // The decimal formatters zero-pad to their width, and text longer than the width (100,
        // 12345 or -10) becomes all zeros; -5 fits in two characters and is kept.
        assertEquals("07", conn.itoa2(7));
        assertEquals("59", conn.itoa2(59));
        assertEquals("00", conn.itoa2(100));
        assertEquals("-5", conn.itoa2(-5));
        assertEquals("00", conn.itoa2(-10));
        assertEquals("0099", conn.itoa4(99));
        assertEquals("2026", conn.itoa4(2026));
        assertEquals("0000", conn.itoa4(12345));
    }

    @Test
    public void hexParsersGiveZeroForBadInput() {
        // A result of 0 also stands for text that is not hex, is empty or is null.
        assertEquals(0x1A, conn.atoh("1A"));
        assertEquals(0, conn.atoh("ZZ"));
        assertEquals(0, conn.atoh(""));
        assertEquals(0, conn.atoh(null));
        // atoh4 reads only the first four characters, so "12345" gives 0x1234. Text shorter than
        // four characters, or one with a non-hex digit, gives 0.
        assertEquals(0x1234, conn.atoh4("12345"));
        assertEquals(0xFF88, conn.atoh4("FF88"));
        assertEquals(0, conn.atoh4("12"));
        assertEquals(0, conn.atoh4("G000"));
    }

    @Test
    public void aCommandWhosePortCannotBeOpenedReturnsNothing() {
        // The controller stays attached only while the manager gets the USB service and init_port
        // runs. It is unplugged before sendCommand.
        Application app = RuntimeEnvironment.getApplication();
        ZC001.attach(app);
        // The open flag is static and may be left set by another test, so clearing it starts this
        // test from a closed port.
        SerialConnectionManager.setIs_open(false);
        conn.setManager((UsbManager) app.getSystemService(Context.USB_SERVICE));
        conn.init_port();
        ZC001.detach(app);

        // With nothing to open, sendCommand returns an empty string and the static port stays
        // null.
        assertEquals("", conn.sendCommand("IR*"));
        assertNull(SerialConnectionManager.getsPort());
    }

    @Test
    public void tenthsConvertBothWays() {
        // buildActivity(...).get() only constructs the activity without running onCreate, and the
        // conversions need nothing more.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Results are in tenths: "75.5" gives 755, "60" gives 600, a second decimal is dropped so
        // "12.34" gives 123, and non-numeric or empty text gives -1.
        assertEquals(755, activity.convFloat10thStr2Int("75.5"));
        assertEquals(123, activity.convFloat10thStr2Int("12.34"));
        assertEquals(600, activity.convFloat10thStr2Int("60"));
        assertEquals(-1, activity.convFloat10thStr2Int("bright"));
        assertEquals(-1, activity.convFloat10thStr2Int(""));
        // The reverse prints one decimal, so 100 gives "10.0" and 0 gives "0.0".
        assertEquals("75.5", activity.convInt2Float10th(755));
        assertEquals("10.0", activity.convInt2Float10th(100));
        assertEquals("0.0", activity.convInt2Float10th(0));
    }
}
