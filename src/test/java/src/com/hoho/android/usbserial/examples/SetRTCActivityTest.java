/*
 * Checks the RTC screen. On opening it shows the controller's clock, and Set RTC writes the
 * phone's time and shows it read back. With no controller, the screen reports that it could not
 * read the ID.
 */
package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SetRTCActivityTest extends AttachedControllerTest {

    @Test
    public void openShowsTheControllersClock() {
        Activity activity = launch(SetRTCActivity.class).get();

        assertEquals("ZC001's Current RTC:\n2026/01/01(Thu) - 00:00:00\n", text(activity, R.id.messageLabel));
    }

    @Test
    public void setRtcWritesThePhonesTimeAndShowsItReadBack() {
        Activity activity = launch(SetRTCActivity.class).get();
        // Formats to the minute both before and after the click, so the check still matches if the
        // minute turns over during the write.
        SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd(EEE) - HH:mm", Locale.US);
        String before = shown.format(new Date());

        activity.findViewById(R.id.setRTCbutton).performClick();

        String after = shown.format(new Date());
        waitForToast("Successfully Set ZC001 RTC");
        String label = text(activity, R.id.messageLabel);
        assertTrue(label, label.startsWith("ZC001's Current RTC:\n" + before)
                || label.startsWith("ZC001's Current RTC:\n" + after));
        // The screen returns result code 1234 to the screen that started it for a result.
        assertEquals(1234, shadowOf(activity).getResultCode());
    }

    @Test
    public void withNoControllerTheIdCannotBeRead() {
        detachController();

        Activity activity = launch(SetRTCActivity.class).get();

        // With no controller, reading the ID fails first, and that error is the whole label.
        waitFor("the error", () -> text(activity, R.id.messageLabel).equals("Error reading device ID"));
    }
}
