/*
 * Drives the main settings screen through the attached ZC001 controller. It covers the launch from
 * the manifest, the device description, reading power-up settings into the form, writing changed
 * ones, changing the ID, calibration, the menus, the trip to the RTC screen and back, and a denied
 * USB permission. As the write test shows, word 0x0C holds the timer switch-off delay, 0x0D the
 * vacancy delay and 0x12 the light-on level in tenths. The read helper clears the ID field first
 * so that its wait ends only on a fresh reply.
 */
package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralnoNor.SerialConnectionManager;
import zc001.ZC001;

public class MainActivityTest extends AttachedControllerTest {

    @Test
    public void startsFromTheManifestWithEachViewItLooksUp() {
        // Resolves the launcher intent within the app's own package, so this fails unless the
        // manifest declares MainActivity as a launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.toString(), launchers.contains(MainActivity.class.getName()));

        // Starts the screen with that same intent, pointed at MainActivity explicitly.
        Activity activity = launch(MainActivity.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())).get();
        // The six form fields must be EditText, the two switches CheckBox, and the label a
        // TextView.
        int[] fields = {R.id.currentIDeditText, R.id.vacancyOffDly, R.id.timerSwitchOffDelay, R.id.autoOffDimLevel,
                R.id.lightONLevel, R.id.forcedManualModeDuration};
        for (int id : fields) {
            assertTrue(activity.findViewById(id) instanceof EditText);
        }
        assertTrue(activity.findViewById(R.id.motionOnLite) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.useDayLiteHvst) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.messageLabel) instanceof TextView);
    }

    @Test
    public void startShowsTheDeviceAndOpensThePortAt115200() {
        Activity activity = launch(MainActivity.class).get();

        // The label lists the device found at start, and the controller reports the baud rate the
        // port was opened with.
        String label = text(activity, R.id.messageLabel);
        assertTrue(label, label.contains("DeviceID: "));
        assertTrue(label, label.contains("DeviceName: " + ZC001.DEVICE_NAME));
        assertTrue(label, label.contains("VendorID: " + ZC001.VENDOR_ID));
        assertTrue(label, label.contains("ProductID: " + ZC001.PRODUCT_ID));
        assertEquals(115200, controller.getBaudRate());
    }

    @Test
    public void startWithADeviceThatIsNotSerialLeavesNoPort() {
        attachDeviceThatIsNotSerial();

        Activity activity = launch(MainActivity.class).get();

        assertTrue(text(activity, R.id.messageLabel).contains("ProductID: 1"));
        // The device is described, but no driver takes it, so no port exists.
        assertNull(SerialConnectionManager.getsPort());
    }

    @Test
    public void readShowsThePowerUpSettings() {
        Activity activity = launch(MainActivity.class).get();

        read(activity);

        // These are the controller's power-up values. The dim and light-on levels come in tenths
        // and show with one decimal, so 755 shows as "75.5".
        assertEquals("01", text(activity, R.id.currentIDeditText));
        assertTrue(((CheckBox) activity.findViewById(R.id.useDayLiteHvst)).isChecked());
        assertEquals("300", text(activity, R.id.timerSwitchOffDelay));
        assertEquals("120", text(activity, R.id.vacancyOffDly));
        assertTrue(((CheckBox) activity.findViewById(R.id.motionOnLite)).isChecked());
        assertEquals("10.0", text(activity, R.id.autoOffDimLevel));
        assertEquals("75.5", text(activity, R.id.lightONLevel));
        assertEquals("60", text(activity, R.id.forcedManualModeDuration));
        waitForToast("Received settings from ZC001");
    }

    @Test
    public void writeSendsTheChangedSettingsAndAReadShowsThem() {
        Activity activity = launch(MainActivity.class).get();
        read(activity);
        type(activity, R.id.timerSwitchOffDelay, "45");
        type(activity, R.id.lightONLevel, "60.5");
        ((CheckBox) activity.findViewById(R.id.motionOnLite)).setChecked(false);

        activity.findViewById(R.id.writeDeviceButton).performClick();
        waitForToast("New settings written to ZC001");
        // A typed 45 reaches word 0x0C as 45, and 60.5 reaches 0x12 as 605 tenths. The untouched
        // vacancy delay is written back as the 120 that was read.
        assertEquals(45, controller.getWord(0x0C));
        assertEquals(120, controller.getWord(0x0D));
        assertEquals(605, controller.getWord(0x12));

        // Once these fields are cleared, the following read must refill them from the controller
        // rather than keep the typed text.
        type(activity, R.id.timerSwitchOffDelay, "");
        type(activity, R.id.lightONLevel, "");
        read(activity);
        assertEquals("45", text(activity, R.id.timerSwitchOffDelay));
        assertEquals("60.5", text(activity, R.id.lightONLevel));
        assertFalse(((CheckBox) activity.findViewById(R.id.motionOnLite)).isChecked());
    }

    @Test
    public void writeRefusesAnEmptyTimerDelay() {
        Activity activity = launch(MainActivity.class).get();
        read(activity);
        type(activity, R.id.timerSwitchOffDelay, "");
        type(activity, R.id.lightONLevel, "20.0");

        activity.findViewById(R.id.writeDeviceButton).performClick();

        // An empty timer delay stops the write with a toast.
        waitForToast("Invalid Timer Switch OFF Delay");
        // After idling, 0x12 still holds 755 rather than the 200 typed as "20.0", so no part of
        // the form was written.
        idleFor(300);
        assertEquals(755, controller.getWord(0x12));
    }

    @Test
    public void changeIdRewritesTheControllersIdAndReadsItBack() {
        Activity activity = launch(MainActivity.class).get();
        read(activity);
        // On this screen the new ID is typed into the current-ID field.
        type(activity, R.id.currentIDeditText, "05");

        activity.findViewById(R.id.changeIDButton).performClick();

        waitForToast("ZC001's ID Changed to 05");
        assertEquals(5, controller.getId());
        // After the change the screen reads the ID again and shows the controller's answer.
        waitFor("the re-read ID", () -> text(activity, R.id.currentIDeditText).equals("05"));
    }

    @Test
    public void changeIdRefusesZeroAndText() {
        Activity activity = launch(MainActivity.class).get();
        read(activity);
        for (String bad : new String[] {"0", "ID"}) {
            type(activity, R.id.currentIDeditText, bad);
            activity.findViewById(R.id.changeIDButton).performClick();
            // Each bad entry is replaced by "Invalid ID". Waiting inside the loop makes each entry
            // get checked before the next is typed.
            waitFor("Invalid ID", () -> text(activity, R.id.currentIDeditText).equals("Invalid ID"));
        }
        // Neither "0" nor "ID" changed the controller.
        assertEquals(1, controller.getId());
    }

    @Test
    public void calibrateShowsTheDisplayUntilTheStatusBitClears() {
        Activity activity = launch(MainActivity.class).get();
        // Records every text the label takes. Each countdown line is replaced by the next, so
        // checking only the final text would miss them.
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.messageLabel)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        activity.findViewById(R.id.calibrate).performClick();

        // Calibration ends with the completion line at the end of the label.
        waitFor("the end of calibration", () -> text(activity, R.id.messageLabel).endsWith("PID Auto Settings Completed"));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("CAL 3", "CAL 2", "CAL 1")));
    }

    @Test
    public void calibrateStopsWhenTheDeviceIsUnplugged() {
        Activity activity = launch(MainActivity.class).get();

        activity.findViewById(R.id.calibrate).performClick();
        // Unplugging only once a countdown line shows makes sure calibration is under way when the
        // controller goes.
        waitFor("the calibration display", () -> text(activity, R.id.messageLabel).startsWith("CAL "));
        detachController();

        waitForToast("ZC001 is Not Connected");
        // The label never reaches the completion line.
        assertFalse(text(activity, R.id.messageLabel).contains("PID Auto Settings Completed"));
    }

    @Test
    public void debugMenuShowsTheExchangeAndClearsTheLabelWhenTurnedOff() {
        Activity activity = launch(MainActivity.class).get();
        // The first click turns debug output on.
        shadowOf(activity).clickMenuItem(R.id.menuDebug);

        activity.findViewById(R.id.readDeviceButton).performClick();
        waitFor("the debug lines", () -> text(activity, R.id.messageLabel).contains("response=@01RXI"));
        // With debug on, the label shows the command frame as well as the response.
        assertTrue(text(activity, R.id.messageLabel).contains("command=@01RXI000B08"));

        // A second click turns debug output off and empties the label.
        shadowOf(activity).clickMenuItem(R.id.menuDebug);
        assertEquals("", text(activity, R.id.messageLabel));
    }

    @Test
    public void clearOutputMenuEmptiesTheLabel() {
        Activity activity = launch(MainActivity.class).get();

        shadowOf(activity).clickMenuItem(R.id.menuClearOutput);

        assertEquals("", text(activity, R.id.messageLabel));
    }

    @Test
    public void setRtcMenuClosesThePortAndReadWorksOnReturn() {
        ActivityController<MainActivity> main = launch(MainActivity.class);

        // The RTC menu closes the port straight away and starts SetRTCActivity for a result.
        shadowOf(main.get()).clickMenuItem(R.id.menuSetRTC);

        assertFalse(SerialConnectionManager.is_open());
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(SetRTCActivity.class.getName(), started.getComponent().getClassName());
        // The reader thread prints "Runner stopped." once it has ended.
        waitFor("the reader to stop", () -> text(main.get(), R.id.messageLabel).contains("Runner stopped."));
        // Pausing here and resuming after the RTC screen pauses follows the order Android uses
        // when one screen covers another and then returns.
        main.pause();
        ActivityController<SetRTCActivity> rtc = launch(SetRTCActivity.class, started);
        // The RTC screen reads the controller's clock on opening, so it can reach the controller
        // while the main screen is paused.
        assertTrue(text(rtc.get(), R.id.messageLabel).startsWith("ZC001's Current RTC:"));
        rtc.pause();
        main.resume();

        // A read after returning shows the main screen talks to the controller again.
        read(main.get());
        assertEquals("01", text(main.get(), R.id.currentIDeditText));
    }

    @Test
    public void deniedPermissionIsShown() {
        Activity activity = launch(MainActivity.class).get();

        // Sends the app's USB permission broadcast with the permission refused.
        activity.sendBroadcast(new Intent("com.mobilemerit.usbhost.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));

        waitFor("the error", () -> text(activity, R.id.messageLabel).contains("ERROR \n permission denied for device "));
    }

    private static void read(Activity activity) {
        // Clearing the ID first lets the wait tell a fresh reply from the last one. Waiting for
        // the forced manual field as well covers the other end of the form.
        type(activity, R.id.currentIDeditText, "");
        activity.findViewById(R.id.readDeviceButton).performClick();
        waitFor("a read", () -> !text(activity, R.id.currentIDeditText).isEmpty()
                && !text(activity, R.id.forcedManualModeDuration).isEmpty());
    }
}
