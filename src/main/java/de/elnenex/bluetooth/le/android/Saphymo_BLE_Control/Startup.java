/*
 * Starts the device scan activity when the system reports that boot has completed.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Startup extends BroadcastReceiver {
    public static final String BOOT = "de.elnenex.bluetooth.de.elnenex.bluetooth.le.Saphymo_BLE_Control.AlphaE_BLE_Control.de.elnenex.bluetooth.le.Saphymo_BLE_Control.BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Intent i = new Intent(context, DeviceScanActivity.class);
            // A receiver's context has no task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The BOOT extra set to true lets the activity tell a boot launch from a normal one.
            i.putExtra(BOOT, new Boolean(true));
            context.startActivity(i);
        }
    }
}
