package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import zc001.ZC001;

/** Screens launched from the manifest with the ZC001 stand-in attached, closed again after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AttachedControllerTest {

    protected ZC001 controller;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void attachController() {
        controller = ZC001.attach(RuntimeEnvironment.getApplication());
    }

    /** Unplugs the stand-in, so that no controller answers. */
    protected static void detachController() {
        ZC001.detach(RuntimeEnvironment.getApplication());
    }

    /** Plugs in, instead of the stand-in, a device with no interface that a serial driver takes. */
    protected static void attachDeviceThatIsNotSerial() {
        detachController();
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1209, 0x0001, 0, 0, 0, null, "Keypad",
                "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause();
            } catch (RuntimeException alreadyPaused) {
                // the test paused it itself
            }
            screens.get(i).stop().destroy();
        }
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> launched = Robolectric.buildActivity(screen, intent);
        screens.add(launched);
        return launched.setup();
    }

    /** Runs what the app's threads post to the UI thread until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // One task at a time, so that a thread flooding the UI thread can't hold off the limit.
            while (!main.isIdle() && System.currentTimeMillis() <= end) {
                main.runOneTask();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads run for a while, for checks that nothing more happens. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            waitFor("idle", () -> true);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void waitForToast(String toast) {
        waitFor("toast " + toast, () -> ShadowToast.showedToast(toast));
    }
}
