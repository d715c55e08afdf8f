/*
 * Drives the address-change screen against the attached ZC001 controller. Results are read from
 * its deviceOutput text, because replies arrive from the app's threads after each click. Detect
 * sends IR* and shows the reply. Change works only when the typed current ID matches the
 * controller's; otherwise it times out and the ID stays 1.
 */
package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import zc001.ZC001;

public class ChangeAddressActivityTest extends AttachedControllerTest {

    @Test
    public void startShowsTheDevice() {
        Activity activity = launch(ChangeAddressActivity.class).get();

        assertTrue(output(activity).contains("DeviceName: " + ZC001.DEVICE_NAME));
    }

    @Test
    public void startWithADeviceThatIsNotSerialShowsIt() {
        // Replaces the controller with a device whose product ID is 1 and which has no serial
        // interface.
        attachDeviceThatIsNotSerial();

        Activity activity = launch(ChangeAddressActivity.class).get();

        // The trailing newline keeps a longer product ID such as 10 from matching.
        waitFor("the device", () -> output(activity).contains("ProductID: 1\n"));
    }

    @Test
    public void detectWithoutADeviceFails() {
        detachController();
        Activity activity = launch(ChangeAddressActivity.class).get();

        activity.findViewById(R.id.detectId).performClick();

        waitFor("the failure", () -> output(activity).contains("Failed to send command IR*"));
    }

    @Test
    public void detectShowsTheReply() {
        Activity activity = launch(ChangeAddressActivity.class).get();

        activity.findViewById(R.id.detectId).performClick();

        waitFor("the reply", () -> output(activity).contains("IR01*"));
    }

    @Test
    public void changeRewritesTheIdThatDetectThenShows() {
        Activity activity = launch(ChangeAddressActivity.class).get();
        // IDs are typed as two hex digits, and the controller starts at ID 1.
        type(activity, R.id.currentId, "01");
        type(activity, R.id.newId, "07");

        activity.findViewById(R.id.changeId).performClick();
        // Detect is pressed only once the controller holds ID 7, so its reply must show 07.
        waitFor("the new ID", () -> controller.getId() == 7);
        activity.findViewById(R.id.detectId).performClick();

        waitFor("the reply", () -> output(activity).contains("IR07*"));
    }

    @Test
    public void changeWithAnotherCurrentIdTimesOut() {
        Activity activity = launch(ChangeAddressActivity.class).get();
        type(activity, R.id.currentId, "02");
        type(activity, R.id.newId, "07");

        activity.findViewById(R.id.changeId).performClick();

        waitFor("the timeout", () -> output(activity).contains("Timeout receiving response"));
        // After the timeout the controller still has ID 1, so nothing was written.
        assertEquals(1, controller.getId());
    }

    @Test
    public void changeRefusesACurrentIdThatIsNotHex() {
        Activity activity = launch(ChangeAddressActivity.class).get();
        type(activity, R.id.newId, "07");

        activity.findViewById(R.id.changeId).performClick();

        // An empty current ID is echoed as nothing before the newline.
        waitFor("the refusal", () -> output(activity).contains("Invalid current ID: \n"));
        assertEquals(1, controller.getId());
    }

    private static String output(Activity activity) {
        return text(activity, R.id.deviceOutput);
    }
}
