/*
 * Drives the serial console screen. It covers the device shown at start, sending typed commands
 * with and without handshake, switching the baud rate, printing device info, clearing output, the
 * current-ID dialog, the change-address menu and a denied USB permission. Results are read from
 * the deviceOutput text, which the app's threads update after each click. Without a controller the
 * screen still starts, and its buttons report errors.
 */
package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import zc001.ZC001;

public class SerialConsoleActivityTest extends AttachedControllerTest {

    @Test
    public void startShowsTheDevice() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        assertTrue(output(activity).contains("DeviceName: " + ZC001.DEVICE_NAME));
    }

    @Test
    public void startWithADeviceThatIsNotSerialShowsIt() {
        attachDeviceThatIsNotSerial();

        Activity activity = launch(SerialConsoleActivity.class).get();

        // The newline after 1 keeps a longer product ID from matching.
        waitFor("the device", () -> output(activity).contains("ProductID: 1\n"));
    }

    @Test
    public void setBaudAndTheChangeAddressMenuWorkWithoutADevice() {
        detachController();
        Activity activity = launch(SerialConsoleActivity.class).get();

        // Without a device, setting the baud rate reports an error, and the menu can still start
        // HomepageActivity afterwards.
        activity.findViewById(R.id.setBaudButton).performClick();
        waitFor("the error", () -> output(activity).contains("Error setting up device"));
        shadowOf(activity).clickMenuItem(R.id.menuChangeAddr);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomepageActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sendShowsTheReplyWithoutATimeout() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        // The console sends the typed text as it stands; "IR*" has no address, and the reply names
        // ID 01.
        send(activity, R.id.sendButton, "IR*");
        waitFor("the reply", () -> output(activity).contains("IR01*"));
        // A framed command whose whole reply must appear in the output.
        send(activity, R.id.sendButton, "@01RR051200084F*");
        waitFor("the clock", () -> output(activity).contains("@01RR08" + "0000".repeat(4) + "07EA000100010004"));

        // Neither reply hit a timeout or was printed as raw data.
        assertFalse(output(activity).contains("Timeout"));
        assertFalse(output(activity).contains("RAW DATA"));
    }

    @Test
    public void sendWithoutAnOpenPortSaysNotConnected() {
        detachController();
        Activity activity = launch(SerialConsoleActivity.class).get();

        send(activity, R.id.sendButton, "IR*");

        waitFor("Not connected", () -> output(activity).contains("Not connected"));
    }

    @Test
    public void sendWithHandshakeShowsTheReply() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        // The handshake button gets the same reply to IR*.
        send(activity, R.id.buttonSendHandshake, "IR*");

        waitFor("the reply", () -> output(activity).contains("IR01*"));
    }

    @Test
    public void setBaudSendsTheChosenRate() {
        Activity activity = launch(SerialConsoleActivity.class).get();
        ((Spinner) activity.findViewById(R.id.baudChooser)).setSelection(4);

        // Spinner position 4 must be 9600 baud, as both the output and the controller confirm.
        activity.findViewById(R.id.setBaudButton).performClick();

        waitFor("the switch", () -> output(activity).contains("Baud switch to 9600"));
        assertEquals(9600, controller.getBaudRate());
    }

    @Test
    public void deviceInfoPrintsTheDevice() {
        Activity activity = launch(SerialConsoleActivity.class).get();
        // Clearing first means the DeviceID line can only come from this click, not from start.
        shadowOf(activity).clickMenuItem(R.id.menuClearOutput);

        activity.findViewById(R.id.devinfoButton).performClick();

        waitFor("the info", () -> output(activity).contains("DeviceID: "));
        for (String line : new String[] {"DeviceName: " + ZC001.DEVICE_NAME, "DeviceClass: ",
                "VendorID: " + ZC001.VENDOR_ID, "ProductID: " + ZC001.PRODUCT_ID}) {
            assertTrue(line, output(activity).contains(line));
        }
    }

    @Test
    public void clearOutputMenuEmptiesTheOutput() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        shadowOf(activity).clickMenuItem(R.id.menuClearOutput);
        // Runs the tasks posted to the UI thread, so no pending output can land after the clear
        // and before the check.
        waitFor("idle", () -> true);

        assertEquals("", output(activity));
    }

    @Test
    public void currentIdMenuShowsTheIdInADialog() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        shadowOf(activity).clickMenuItem(R.id.menuCurrentId);

        // The dialog opens only after the ID exchange, so the test waits for it.
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("01", ((TextView) dialog.findViewById(R.id.currentId)).getText().toString());
    }

    @Test
    public void currentIdMenuWithoutADeviceSaysSo() {
        detachController();
        Activity activity = launch(SerialConsoleActivity.class).get();

        shadowOf(activity).clickMenuItem(R.id.menuCurrentId);

        // Without a device a toast shows, and the dialog still opens with the not-retrieved text.
        waitForToast("Sorry, the device is not connected");
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ID not retrieved. Please try again.",
                ((TextView) dialog.findViewById(R.id.currentId)).getText().toString());
    }

    @Test
    public void changeAddressMenuClosesThePortAndOpensTheHomepage() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        shadowOf(activity).clickMenuItem(R.id.menuChangeAddr);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomepageActivity.class.getName(), started.getComponent().getClassName());
        // The console finishes as the homepage starts.
        assertTrue(activity.isFinishing());
        // The menu closed the port, so a later send fails with a write error.
        send(activity, R.id.sendButton, "IR*");
        waitFor("the write error", () -> output(activity).contains("Error sending to device"));
    }

    @Test
    public void deniedPermissionIsShown() {
        Activity activity = launch(SerialConsoleActivity.class).get();

        activity.sendBroadcast(new Intent("com.mobilemerit.usbhost.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));

        waitFor("the error", () -> output(activity).contains("ERROR \n permission denied for device "));
    }

    private static void send(Activity activity, int button, String command) {
        type(activity, R.id.userInput, command);
        activity.findViewById(button).performClick();
    }

    private static String output(Activity activity) {
        return text(activity, R.id.deviceOutput);
    }
}
