/*
 * Robolectric tests feed hand-built scan results straight into the scan callbacks registered with
 * the shadow LE scanner. They check the rows DeviceScanActivity shows and the intent it starts for
 * DeviceControlActivity. They also follow the boot path from Startup through the end of the scan
 * period, and check the file log that onCreate sets up under the storage folder.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** A scan result as a meter sends it: its name in the record's complete local name. */
    static ScanResult scanResult(String name, String address) {
        // The record is one advertising structure: a length byte counting the type and name, type
        // 0x09 for the complete local name, then the ASCII name. "AlphaE-1234" has 11 bytes, which
        // gives a length byte of 12 and a 13-byte record.
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        // The RSSI of -60 and the current time only fill in the required fields.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, System.nanoTime());
    }

    static void report(ScanResult result) {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothLeScanner scanner = shadowOf(manager.getAdapter().getBluetoothLeScanner());
        // Calls every callback that startScan registered, so the activity must already be scanning
        // for a result to arrive.
        for (ScanCallback callback : scanner.getScanCallbacks()) callback.onScanResult(1, result);
    }

    @Test
    public void scanResultShowsAsRowAndChoosingItStartsControl() {
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        report(scanResult("AlphaE-1234", ADDRESS));
        // This name has neither meter prefix, so it must not add a row.
        report(scanResult("Headphones", "00:11:22:33:AA:CC"));
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        TextView name = list.getChildAt(0).findViewById(R.id.device_name);
        TextView address = list.getChildAt(0).findViewById(R.id.device_address);
        assertEquals("AlphaE-1234", name.getText().toString());
        assertEquals(ADDRESS, address.getText().toString());

        // A click goes through onListItemClick to startControl.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
        HashMap<?, ?> devices = (HashMap<?, ?>) started.getSerializableExtra(DeviceControlActivity.EXTRAS_DEVICE_LIST);
        assertEquals("AlphaE-1234", ((DeviceDataBLE) devices.get(ADDRESS)).getName());
        // The scan screen loads no ITDT table, so the map is empty.
        assertTrue(((HashMap<?, ?>) started.getSerializableExtra(DeviceControlActivity.EXTRAS_ITDT_MAP)).isEmpty());
    }

    @Test
    public void bootIntentFromStartupGoesOnWithTheMetersFound() {
        // Startup's boot handling starts DeviceScanActivity with the BOOT extra.
        new Startup().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), boot.getComponent().getClassName());

        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class, boot).setup().get();
        report(scanResult("GT-XL2-0042", ADDRESS));
        // Ten seconds equals the scan period, so mScanEnd runs and hands every found meter on
        // without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent started = shadowOf(activity).getNextStartedActivity();
        HashMap<?, ?> devices = (HashMap<?, ?>) started.getSerializableExtra(DeviceControlActivity.EXTRAS_DEVICE_LIST);
        assertEquals(1, devices.size());
        // On a boot launch every meter is marked to reconnect, even without a bookmark.
        assertTrue(((DeviceDataBLE) devices.get(ADDRESS)).isReconnect());
    }

    @Test
    public void startLogsTheAppsInfoLinesToTheLogFolderOfTheStorage() throws Exception {
        // Removing all trees makes onCreate plant a new file tree at the temporary storage folder,
        // because onCreate only plants one when none exists.
        Timber.uprootAll();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefStoragename", storage.getRoot().getPath()).commit();
        Robolectric.buildActivity(DeviceScanActivity.class).setup();
        // A debug line is below INFO and must not reach the file.
        Timber.d("not at INFO");
        File log = new File(storage.getRoot(), "logs/SaphymoBLE_log-latest.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(" | INFO | ") && text.contains("| DeviceScanActivity:onCreate : boot launch = false"));
        assertFalse(text.contains("not at INFO"));
    }
}
