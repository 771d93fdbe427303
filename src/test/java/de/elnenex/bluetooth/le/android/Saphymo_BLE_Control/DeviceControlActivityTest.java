package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";

    static DeviceControlActivity start(String name) {
        Robolectric.buildActivity(DeviceScanActivity.class).setup();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        HashMap<String, DeviceDataBLE> devices = new HashMap<String, DeviceDataBLE>();
        devices.put(ADDRESS, new DeviceDataBLE(ADDRESS, name));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra(DeviceControlActivity.EXTRAS_DEVICE_LIST, devices)
                .putExtra(DeviceControlActivity.EXTRAS_ITDT_MAP, new HashMap<String, GammaT_ITDT_Entry>());
        return Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
    }

    static View row(DeviceControlActivity activity) {
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        return list.getChildAt(0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startedWithOneAlphaEShowsItsRow() {
        View row = row(start("AlphaE-1234"));
        assertEquals("1234", text(row, R.id.serialResult));
        assertTrue(row.findViewById(R.id.graph) instanceof GraphView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rnmeanResult).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.gammatracerTableLayout).getVisibility());
    }

    @Test
    public void gammaTracerRowShowsItsTable() {
        View row = row(start("GT-XL2-0042"));
        assertEquals("0042  <N/A>", text(row, R.id.serialResult));
        assertTrue(row.findViewById(R.id.gammatracerTableLayout) instanceof TableLayout);
        assertEquals("--- uSv", text(row, R.id.doseResult));
        assertEquals(View.VISIBLE, row.findViewById(R.id.gtTemperatureTextView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rnmeanResult).getVisibility());
    }

    @Test
    public void menuInflatesWithItsItems() {
        Menu menu = shadowOf(start("AlphaE-1234")).getOptionsMenu();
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
        assertEquals("Linking", text(row(activity), R.id.actionMessages));
        activity.sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_CONNECTED)
                .putExtra(BluetoothLeService.EXTRA_GATT_ADDRESS, ADDRESS)
                .putExtra(BluetoothLeService.EXTRA_GATT_NAME, "AlphaE-1234"));
        shadowOf(Looper.getMainLooper()).idle();
        View row = activity.getListAdapter().getView(0, null, activity.getListView());
        assertEquals("Discovering services", text(row, R.id.actionMessages));
    }
}
