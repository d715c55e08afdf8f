package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AttachedControllerTest {

    @Test
    public void startsFromTheManifestWithEachViewItLooksUp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.toString(), launchers.contains(MainActivity.class.getName()));

        Activity activity = launch(MainActivity.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())).get();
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
    public void readShowsTheControllersId() {
        Activity activity = launch(MainActivity.class).get();

        activity.findViewById(R.id.readDeviceButton).performClick();

        waitFor("the ID", () -> text(activity, R.id.currentIDeditText).equals("01"));
    }
}
