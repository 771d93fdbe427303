/*
 * The start command (see README): starts the app as Android does, with Robolectric as its host.
 * It resolves the manifest's launcher intent, brings that activity to resumed, lets one made-up
 * meter answer the Bluetooth LE scan, and prints what the screen shows. Not part of the test run.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        DeviceScanActivityTest.report(DeviceScanActivityTest.scanResult("AlphaE-1234", "00:11:22:33:AA:BB"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Activity: " + activity.getLocalClassName() + " (resumed)");
        System.out.println("Title: " + activity.getTitle());
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildAt(0) instanceof ListView) {
            ListView list = (ListView) ((ViewGroup) content).getChildAt(0);
            Shadows.shadowOf(list).populateItems();
            System.out.println("List rows: " + list.getCount());
        }
        print(content);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
