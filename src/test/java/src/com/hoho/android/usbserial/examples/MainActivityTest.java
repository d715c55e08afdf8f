package src.com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheManifestWithEachViewItLooksUp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.toString(), launchers.contains(MainActivity.class.getName()));

        Activity activity = Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())).setup().get();
        int[] fields = {R.id.currentIDeditText, R.id.vacancyOffDly, R.id.timerSwitchOffDelay, R.id.autoOffDimLevel,
                R.id.lightONLevel, R.id.forcedManualModeDuration};
        for (int id : fields) {
            assertTrue(activity.findViewById(id) instanceof EditText);
        }
        assertTrue(activity.findViewById(R.id.motionOnLite) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.useDayLiteHvst) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.messageLabel) instanceof TextView);
    }
}
