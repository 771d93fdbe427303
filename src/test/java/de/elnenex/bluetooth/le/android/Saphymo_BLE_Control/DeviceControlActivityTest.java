/*
 * Robolectric tests hand DeviceControlActivity its meters the same way DeviceScanActivity does,
 * then check rows, menu, broadcasts, battery exit, reconnect, pairing and the .upf records written
 * from data. start first runs DeviceScanActivity so the static content resolver, bookmarks and
 * Bluetooth manager are set. It then creates BluetoothLeService and FtpService in-process, and
 * bind makes each bindService reach those objects. The FtpService is kept in ftp so FtpServiceTest
 * can destroy it after each test. Helpers build the menu, wait on background work and fetch the
 * single row.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    /**
     * Used as the map key, as the scanned address and for getRemoteDevice, so all three refer to
     * one shadow device.
     */
    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Static so FtpServiceTest can reach the service created here and reset it after each test.
     */
    static FtpService ftp;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    static DeviceControlActivity start(String name) {
        return start(new DeviceDataBLE(ADDRESS, name));
    }

    static DeviceControlActivity start(DeviceDataBLE... meters) {
        // A full setup runs onCreate, which fills the static fields that DeviceControlActivity
        // reads.
        Robolectric.buildActivity(DeviceScanActivity.class).setup();
        // Without an enabled adapter the service would see Bluetooth as off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bind(Robolectric.setupService(BluetoothLeService.class));
        ftp = Robolectric.setupService(FtpService.class);
        bind(ftp);
        HashMap<String, DeviceDataBLE> devices = new HashMap<String, DeviceDataBLE>();
        // Keys by address, matching the map that DeviceScanActivity.startControl builds.
        for (DeviceDataBLE meter : meters) devices.put(meter.getAddress(), meter);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra(DeviceControlActivity.EXTRAS_DEVICE_LIST, devices)
                .putExtra(DeviceControlActivity.EXTRAS_ITDT_MAP, new HashMap<String, GammaT_ITDT_Entry>());
        // Carries the same two extras as startControl, with an empty ITDT map.
        return Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
    }

    static void bind(android.app.Service service) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), service.getClass());
        // Makes the shadow application answer a bindService for this component with the binder
        // from the service's own onBind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** The action bar's menu as Android builds it, through the activity's onCreateOptionsMenu. */
    static Menu menu(DeviceControlActivity activity) {
        Menu menu = new RoboMenu(activity);
        // Called directly because Robolectric builds no action bar menu on its own.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Runs the main looper while the app's worker threads go on, until done holds (at most 15 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs 300 rounds of 50 ms, at most 15 s. Each round first runs pending main-looper work,
        // then sleeps so worker threads can progress.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    static View row(DeviceControlActivity activity) {
        ListView list = activity.getListView();
        // Lays out the rows so getChildAt returns a real row view.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        return list.getChildAt(0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startedWithOneAlphaEShowsItsRow() {
        // The serial field shows the name after its prefix: "AlphaE-1234" gives "1234".
        View row = row(start("AlphaE-1234"));
        assertEquals("1234", text(row, R.id.serialResult));
        assertTrue(row.findViewById(R.id.graph) instanceof GraphView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rnmeanResult).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.gammatracerTableLayout).getVisibility());
    }

    @Test
    public void gammaTracerRowShowsItsTable() {
        View row = row(start("GT-XL2-0042"));
        // A GammaTracer serial is followed by two spaces and "<N/A>", and the dose shows a
        // placeholder before any data arrives.
        assertEquals("0042  <N/A>", text(row, R.id.serialResult));
        assertTrue(row.findViewById(R.id.gammatracerTableLayout) instanceof TableLayout);
        assertEquals("--- uSv", text(row, R.id.doseResult));
        assertEquals(View.VISIBLE, row.findViewById(R.id.gtTemperatureTextView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rnmeanResult).getVisibility());
    }

    @Test
    public void menuInflatesWithItsItems() {
        Menu menu = menu(start("AlphaE-1234"));
        for (int id : new int[]{R.id.menu_connect, R.id.menu_disconnect, R.id.menu_refresh, R.id.menu_ftp_direct,
                R.id.show_details, R.id.fast_rssi_item, R.id.serRnMean, R.id.serDose, R.id.serTemp,
                R.id.serPressure, R.id.serHumidity}) {
            assertNotNull(menu.findItem(id));
        }
        assertTrue(menu.findItem(R.id.show_details).isCheckable());
    }

    @Test
    public void connectionBroadcastOfTheServiceUpdatesTheDeviceRow() {
        DeviceControlActivity activity = start("AlphaE-1234");
        // A row starts in the "Linking" state before the service reports a connection.
        assertEquals("Linking", text(row(activity), R.id.actionMessages));
        // Sends the same extras the service sends on connect. The row whose address matches moves
        // on to service discovery.
        activity.sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_CONNECTED)
                .putExtra(BluetoothLeService.EXTRA_GATT_ADDRESS, ADDRESS)
                .putExtra(BluetoothLeService.EXTRA_GATT_NAME, "AlphaE-1234"));
        shadowOf(Looper.getMainLooper()).idle();
        // Builds a fresh row from the adapter, so the check sees the meter's new state without a
        // layout pass.
        View row = activity.getListAdapter().getView(0, null, activity.getListView());
        assertEquals("Discovering services", text(row, R.id.actionMessages));
    }

    @Test
    public void lowBatteryNotChargingLeavesTheScreen() {
        DeviceControlActivity activity = start("AlphaE-1234");
        menu(activity);
        // An 80 % level while discharging keeps the screen open. A 10 % level finishes it with
        // RESULT_OK.
        activity.sendBroadcast(battery(80));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.sendBroadcast(battery(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    static Intent battery(int level) {
        // A scale of 100 makes the level a direct percentage. The discharging status stands for
        // not charging.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** A reconnect-enabled AlphaE, linked through the menu's connect item; its shadow device. */
    static ShadowBluetoothDevice linkedMeter() {
        DeviceControlActivity activity = start(new DeviceDataBLE(ADDRESS, "AlphaE-1234", false, true));
        // Selecting connect opens one GATT client on the shadow device, which the reconnect test
        // counts.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_connect));
        ShadowBluetoothDevice meter = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        meter.setName("AlphaE-1234");
        return meter;
    }

    @Test
    public void lostMeterGetsANewConnectionWithinTheDefaultReconnectPeriod() {
        ShadowBluetoothDevice meter = linkedMeter();
        assertEquals(1, meter.getBluetoothGatts().size());
        // A failed disconnect followed by 16 s of looper time must produce a second GATT client.
        // So the default reconnect delay is at most 16 s.
        meter.simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(2, meter.getBluetoothGatts().size());
    }

    @Test
    public void leavingWithAMeterStillConnectedDoesNotBlockTheScreen() {
        DeviceDataBLE meter = new DeviceDataBLE(ADDRESS, "AlphaE-1234");
        DeviceControlActivity activity = start(meter);
        // Marks the meter connected, so the test checks that leaving through home does not wait on
        // a disconnect.
        meter.setConnected(true);
        long begin = System.nanoTime();
        activity.onOptionsItemSelected(menu(activity).findItem(android.R.id.home));
        // 2 000 000 000 ns is a 2 s limit.
        assertTrue(System.nanoTime() - begin < 2_000_000_000L);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowReusedForAnotherMeterShowsAndTogglesThatMetersGraph() {
        DeviceControlActivity activity = start(new DeviceDataBLE(ADDRESS, "AlphaE-1234"),
                new DeviceDataBLE("00:11:22:33:AA:CC", "AlphaE-5678"));
        ListAdapter adapter = activity.getListAdapter();
        View row = adapter.getView(0, null, activity.getListView());
        // Captures the graph series of the second meter from a freshly built row.
        Object secondSeries = ((GraphView) adapter.getView(1, null, activity.getListView()).findViewById(R.id.graph)).getSeries().get(0);
        // Passing the first row as the recycled view for position 1 must return that same view.
        assertSame(row, adapter.getView(1, row, activity.getListView()));
        // The recycled row must show the second meter's series, not the first's.
        assertSame(secondSeries, ((GraphView) row.findViewById(R.id.graph)).getSeries().get(0));
        // The toggle must act on the meter the row now shows, index 1, and leave index 0
        // untouched.
        row.findViewById(R.id.showGraph).performClick();
        assertTrue(((DeviceDataBLE) adapter.getItem(1)).isShowGraph());
        assertFalse(((DeviceDataBLE) adapter.getItem(0)).isShowGraph());
    }

    @Test
    public void meterWhoseNameLacksTheExactPrefixGetsAHiddenRow() {
        // The prefix check is case-sensitive, so "alphae-" does not count as a known meter and its
        // row is hidden.
        DeviceControlActivity activity = start("alphae-1234");
        View row = activity.getListAdapter().getView(0, null, activity.getListView());
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void pairingPasskeyWaitsForTheUserAndPinComesFromTheMeter() {
        DeviceDataBLE meter = new DeviceDataBLE(ADDRESS, "AlphaE-1234");
        meter.setPin("4711");
        DeviceControlActivity activity = start(meter);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // Sends an ordered broadcast, as the platform does for a pairing request.
        activity.sendOrderedBroadcast(pairing(device, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 123456), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A passkey is not confirmed until the user answers, so no confirmation is set yet.
        assertNull(shadowOf(device).getPairingConfirmation());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("123456"));
        // Only the dialog's positive button sends the confirmation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(device).getPairingConfirmation());
        // A PIN request needs no dialog. It is answered with the meter's stored PIN as UTF-8
        // bytes.
        activity.sendOrderedBroadcast(pairing(device, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("4711".getBytes(StandardCharsets.UTF_8), shadowOf(device).getPin());
    }

    static Intent pairing(BluetoothDevice device, int variant) {
        return new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant);
    }

    @Test
    public void failedHeaderReadOfAnEmptyCharacteristicIsBroadcastAsDataError() {
        ShadowBluetoothDevice meter = linkedMeter();
        BluetoothGatt gatt = meter.getBluetoothGatts().get(0);
        // The characteristic is built with zero properties and permissions and holds no value. A
        // failed read of it must still reach the activity as a data error for that address.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                new BluetoothGattCharacteristic(BluetoothLeService.UUID_ALPHA_E_HEADER, 0, 0), BluetoothGatt.GATT_FAILURE);
        // Searches every broadcast sent so far; get() throws if none is a data error.
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> BluetoothLeService.ACTION_DATA_ERROR.equals(i.getAction())).findFirst().get();
        assertEquals(ADDRESS, error.getStringExtra(BluetoothLeService.EXTRA_GATT_ADDRESS));
    }

    @Test
    public void dataBroadcastsOfTheServiceAreDecodedShownAndStoredAsUpf() throws Exception {
        // External storage must read as mounted, and the storage setting must point at the
        // temporary folder, before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefStoragename", storage.getRoot().getPath()).commit();
        DeviceControlActivity activity = start("AlphaE-1234");
        // protocol 1: serial SN001234, measured at 3600 s; block A: cycle 300, Rn mean 370 Bq/m3, 20 degrees C
        byte[] header = {40, 1, 'S', 'N', '0', '0', '1', '2', '3', '4', 0, 0, 0x0E, 0x10};
        byte[] dataA = {0x01, 0x2C, (byte) 0xC1, 0, (byte) 0xC1, 0, (byte) 0xC9, 0x72, 0, 0, 7, (byte) 135,
                0, 0, 0, 0, 0, 0, 1};
        // The header and data block A arrive as two broadcasts for the same address, in that
        // order.
        activity.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_HEADER, header).putExtra(BluetoothLeService.EXTRA_GATT_ADDRESS, ADDRESS));
        activity.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA_A, dataA).putExtra(BluetoothLeService.EXTRA_GATT_ADDRESS, ADDRESS));
        // Records go into SaphymoBLE/<meter name> under the storage folder.
        File folder = new File(storage.getRoot(), "SaphymoBLE/AlphaE-1234");
        FilenameFilter upfFiles = (dir, name) -> name.endsWith(".upf");
        // The file is written off the main thread, so the test polls until it exists.
        await(() -> folder.listFiles(upfFiles).length > 0);
        File[] upf = folder.listFiles(upfFiles);
        assertEquals(1, upf.length);
        // The tail of the file name is built from values in the header broadcast.
        assertTrue(upf[0].getName().endsWith("_40_SN001234_1.upf"));
        String record = new String(Files.readAllBytes(upf[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record.contains("<MI SN='SN001234' />"));
        // The block's cycle of 300 is written as -300.
        assertTrue(record.contains("CYCLE='-300'>"));
        assertTrue(record.contains("<V T='10099'>  370.00</V>"));
        assertTrue(record.contains("<V T='2'>20</V>"));
        View row = activity.getListAdapter().getView(0, null, activity.getListView());
        // The same Rn mean shows in the row with two decimals and its unit.
        assertEquals("370.00   Bq/m3", text(row, R.id.rnmeanResult));
    }
}
