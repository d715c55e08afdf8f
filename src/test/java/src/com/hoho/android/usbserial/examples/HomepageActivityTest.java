/*
 * Checks the ID screen. Starting it opens the port at 115200, and Detect fills in the current ID
 * once the reply comes in. Change ID writes a new ID only after one has been detected, and only
 * for accepted values. The detect helper presses Detect again while the screen still shows the
 * not-retrieved text.
 */
package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import ralnoNor.SerialConnectionManager;

public class HomepageActivityTest extends AttachedControllerTest {

    /**
     * Text that the currentId view keeps until an ID reply arrives.
     */
    private static final String NOT_RETRIEVED = "ID not retrieved. Please try again.";

    @Test
    public void startOpensThePortAndRunsAReader() {
        launch(HomepageActivity.class);

        assertTrue(SerialConnectionManager.is_open());
        assertEquals(115200, controller.getBaudRate());
    }

    @Test
    public void detectShowsTheIdOnceTheReplyIsIn() {
        Activity activity = launch(HomepageActivity.class).get();

        activity.findViewById(R.id.detectIdButton).performClick();
        // Right after the click no ID is shown yet; the reply is handled on another thread and
        // posted back later.
        assertEquals(NOT_RETRIEVED, text(activity, R.id.currentId));
        waitFor("the ID", () -> text(activity, R.id.currentId).equals("01"));
    }

    @Test
    public void detectWithoutADeviceSaysSo() {
        detachController();
        Activity activity = launch(HomepageActivity.class).get();

        activity.findViewById(R.id.detectIdButton).performClick();

        waitForToast("Sorry, the device is not connected");
        assertEquals(NOT_RETRIEVED, text(activity, R.id.currentId));
    }

    @Test
    public void changeIdSendsTheNewIdAndALaterDetectShowsIt() {
        Activity activity = launch(HomepageActivity.class).get();
        // Change ID needs a detected current ID first.
        detect(activity);
        // A one-digit entry is accepted and later reads back padded as "05".
        type(activity, R.id.newId, "5");

        activity.findViewById(R.id.changeIdButton).performClick();

        waitFor("the new ID", () -> controller.getId() == 5);
        // Lets the app's threads finish the change before Detect is pressed again.
        idleFor(300);
        assertEquals("05", detect(activity));
    }

    @Test
    public void changeIdRefusesBadIdsAndAnUndetectedCurrentId() {
        Activity activity = launch(HomepageActivity.class).get();
        type(activity, R.id.newId, "05");
        activity.findViewById(R.id.changeIdButton).performClick();
        waitForToast("You need the current ID first.");

        detect(activity);
        // Each of these values is refused. Only one toast is awaited, because identical toasts
        // cannot be told apart.
        for (String bad : new String[] {"", "00", "FF", "0", "ff"}) {
            type(activity, R.id.newId, bad);
            activity.findViewById(R.id.changeIdButton).performClick();
        }
        waitForToast("Sorry, Invalid Value(s)!");
        // Idling before the check catches a write that arrives late.
        idleFor(300);
        assertEquals(1, controller.getId());
    }

    @Test
    public void troubleshootMenuOpensTheConsoleAndFinishes() {
        Activity activity = launch(HomepageActivity.class).get();

        shadowOf(activity).clickMenuItem(R.id.menuTroubleshoot);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SerialConsoleActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Presses Detect until the ID shows, as a user would after "Please try again". */
    private static String detect(Activity activity) {
        activity.findViewById(R.id.detectIdButton).performClick();
        // Retries at most 25 times, 200 ms apart, so a controller that never answers ends this
        // loop after roughly five seconds of idling.
        for (int i = 0; i < 25 && text(activity, R.id.currentId).equals(NOT_RETRIEVED); i++) {
            idleFor(200);
            activity.findViewById(R.id.detectIdButton).performClick();
        }
        return text(activity, R.id.currentId);
    }
}
