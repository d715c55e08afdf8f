/*
 * The start: runs the app under Robolectric with the ZC001 stand-in attached, launches in turn
 * each activity that the manifest gives a launcher entry and, once the launch's own exchanges
 * have settled, prints the id and text of each of its views. The README's start command runs it;
 * it is not part of the test run.
 */
package zc001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launchEachScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZC001.attach(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            System.out.println("== " + name);
            ActivityController<? extends Activity> controller = null;
            try {
                controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                        new Intent(launcher).setClassName(app, name)).setup();
                settle();
                ViewGroup content = controller.get().findViewById(android.R.id.content);
                for (int i = 0; i < content.getChildCount(); i++) {
                    print(content.getChildAt(i));
                }
            } catch (Exception e) {
                System.out.println("launch failed: " + e);
            }
            if (controller != null) {
                try {
                    controller.pause().stop().destroy();
                } catch (Exception ignored) {
                    // the screen failed part-way; the next one starts all the same
                }
            }
        }
    }

    /** Runs what the screen's threads post to the UI thread for about a second. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(View view) {
        if (view.getId() != View.NO_ID) {
            String text = "";
            if (view instanceof CompoundButton) {
                text = ((CompoundButton) view).getText() + (((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            } else if (view instanceof TextView) {
                text = ((TextView) view).getText().toString();
            } else if (view instanceof Spinner) {
                text = String.valueOf(((Spinner) view).getSelectedItem());
            }
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
