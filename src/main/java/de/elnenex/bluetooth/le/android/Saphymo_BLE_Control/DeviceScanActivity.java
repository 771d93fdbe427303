/*
 * The program's start: scans for Bluetooth LE meters (names starting with "AlphaE-" or "GT-XL2-"),
 * lists each one found with its name and address, and hands the chosen meter on to
 * DeviceControlActivity. A launch by Startup after boot (the BOOT extra) has no one to choose,
 * so when the scan period ends it goes on with every meter found. Before DeviceControlActivity
 * starts, the static content resolver, bookmarks and Bluetooth manager that it reads are set.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.qos.logback.classic.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import timber.log.Timber;

/**
 * Activity that lists found meters and starts control; its three public static fields are
 * overwritten on every onCreate, so they hold the values from the latest instance.
 */
public class DeviceScanActivity extends ListActivity {

    // Read by DeviceControlActivity and BluetoothLeService.initialize.
    public static ContentResolver mContentResolver = null;
    /**
     * The scan callback looks up each found meter's address here. A hit marks the meter as
     * bookmarked, and its autoconnect flag also marks the meter to reconnect.
     */
    public static Hashtable<String, Bookmark> mBookmarks = null;
    /**
     * Can be null when the system gives no Bluetooth service. onCreate then skips the adapter,
     * leaves mScanner null and turns every scan call into a no-op.
     */
    public static BluetoothManager mBluetoothManager = null;

    /**
     * Request code passed to startActivityForResult when control starts.
     */
    private static final int REQUEST_CONTROL = 1;
    /**
     * Request code passed with the runtime permission request in onCreate.
     */
    private static final int REQUEST_PERMISSIONS = 2;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Stays null without an adapter or LE support. scanLeDevice then returns at once, so no row is
     * added and a boot launch never goes on to control.
     */
    private BluetoothLeScanner mScanner = null;
    private final Handler mHandler = new Handler();
    /**
     * True only after startScan returned without a SecurityException, and false again after
     * stopScan. The options menu reads it to choose between the scan and stop items.
     */
    private boolean mScanning = false;
    /**
     * True only for a Startup launch. While it is set, every found meter is marked to reconnect.
     * mScanEnd clears it, so the handover to control happens once per launch.
     */
    private boolean mBoot = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One file log per process, in the logs folder under the storage folder of the settings.
        if (Timber.treeCount() == 0) {
            // Reads the storage folder from the settings, with a default when none is set. The
            // tests point it at a temporary folder.
            String storage = PreferenceManager.getDefaultSharedPreferences(this).getString("prefStoragename", "/storage/emulated/0");
            // Only INFO and above reach the file: a later Timber.d line is not written.
            Timber.plant(new FileLoggingTree(this, storage + File.separator + FileLoggingTree.LOGDIR_EXTENSION, Level.INFO, false));
        }
        mContentResolver = getContentResolver();
        // Keyed by device address; kept for the whole process.
        if (mBookmarks == null) mBookmarks = new Hashtable<String, Bookmark>();
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A normal launcher start has no such extra and reads as false.
        mBoot = getIntent().getBooleanExtra(Startup.BOOT, false);
        Timber.i(":onCreate : boot launch = " + mBoot);

        BluetoothAdapter adapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        if (adapter != null) mScanner = adapter.getBluetoothLeScanner();
        // The activity stays open with an empty list, because each scan request is ignored without
        // a scanner.
        if (mScanner == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        }
        // From Android 12 (API S) scanning needs a runtime grant. Until the user grants it, the
        // scan started in onResume throws a SecurityException, which scanLeDevice logs and
        // survives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
        }
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        setListAdapter(mLeDeviceListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_scan).setVisible(!mScanning);
        menu.findItem(R.id.menu_stop).setVisible(mScanning);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // Clears old rows so meters out of range vanish. If a scan is already running,
                // scanLeDevice(true) returns early and the list refills from that running scan
                // without a new timer.
                mLeDeviceListAdapter.clear();
                scanLeDevice(true);
                return true;
            case R.id.menu_stop:
                scanLeDevice(false);
                return true;
            case R.id.menu_security_settings:
                startActivity(new Intent(this, SecuritySettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground starts a scan that mScanEnd ends after SCAN_PERIOD.
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping also removes the pending mScanEnd. A boot launch paused early keeps mBoot set
        // and hands over after the next full scan period.
        scanLeDevice(false);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        List<DeviceDataBLE> chosen = new ArrayList<DeviceDataBLE>();
        chosen.add(mLeDeviceListAdapter.getDevice(position));
        startControl(chosen);
    }

    // Hands the chosen meters on to DeviceControlActivity, keyed by address.
    private void startControl(List<DeviceDataBLE> devices) {
        // A boot scan that found no meter stops here, and the scan list stays on screen.
        if (devices.isEmpty()) return;
        // Stops scanning and its timer, so mScanEnd cannot fire a second handover while control
        // runs.
        scanLeDevice(false);
        HashMap<String, DeviceDataBLE> deviceList = new HashMap<String, DeviceDataBLE>();
        // The map is keyed by address, so a meter listed twice would appear once. The adapter
        // already refuses duplicates.
        for (DeviceDataBLE device : devices) deviceList.put(device.getAddress(), device);
        Intent intent = new Intent(this, DeviceControlActivity.class);
        intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_LIST, deviceList);
        // No ITDT table is loaded here; DeviceControlActivity then shows the raw status numbers.
        intent.putExtra(DeviceControlActivity.EXTRAS_ITDT_MAP, new HashMap<String, GammaT_ITDT_Entry>());
        startActivityForResult(intent, REQUEST_CONTROL);
    }

    private final Runnable mScanEnd = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            if (mBoot) {
                mBoot = false;
                // Passes the adapter's own list. startControl copies its entries into a new map,
                // so rows added later do not reach the control activity.
                startControl(mLeDeviceListAdapter.mDevices);
            }
        }
    };

    private void scanLeDevice(final boolean enable) {
        // Asking for the state already in force does nothing. For example, a second
        // scanLeDevice(true) neither doubles the timer nor restarts the scan, and it skips the
        // menu refresh.
        if (mScanner == null || enable == mScanning) return;
        try {
            if (enable) {
                // The timer ends the scan after 10 000 ms. On a boot launch it also triggers the
                // handover.
                mHandler.postDelayed(mScanEnd, SCAN_PERIOD);
                mScanner.startScan(mLeScanCallback);
            } else {
                // Removing the timer keeps a manual or pause stop from later running mScanEnd.
                mHandler.removeCallbacks(mScanEnd);
                mScanner.stopScan(mLeScanCallback);
            }
            // Reached only if the scanner call did not throw, so on a permission failure mScanning
            // keeps its old value.
            mScanning = enable;
        } catch (SecurityException x) {
            Timber.e(x, ":scanLeDevice : no permission to scan");
        }
        // Rebuilds the menu so onCreateOptionsMenu swaps the scan and stop items to match
        // mScanning.
        invalidateOptionsMenu();
    }

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Takes the name from the advertisement first. The device's cached name is the
            // fallback, and reading it can throw without connect permission, which leaves the name
            // null so the result is dropped.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            try {
                if (name == null) name = device.getName();
            } catch (SecurityException ignored) {
            }
            // The prefix check is case-sensitive: "AlphaE-1234" and "GT-XL2-0042" pass, while
            // "Headphones" or "alphae-1234" are dropped.
            if (name == null || !(name.startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX) || name.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX))) return;
            Bookmark bookmark = mBookmarks.get(device.getAddress());
            // The third argument says whether a bookmark exists. The fourth is the reconnect flag,
            // which is true for every meter on a boot launch and otherwise only for a bookmark
            // with autoconnect.
            mLeDeviceListAdapter.addDevice(new DeviceDataBLE(device.getAddress(), name,
                    bookmark != null, mBoot || (bookmark != null && bookmark.isAutoconnect())));
        }
    };

    // One row per meter found: its name and address.
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Kept in discovery order, so a list position is also the index used by getDevice.
         */
        private final ArrayList<DeviceDataBLE> mDevices = new ArrayList<DeviceDataBLE>();
        private final LayoutInflater mInflator = getLayoutInflater();

        void addDevice(DeviceDataBLE device) {
            // Dedup is a linear search by address. The first report of a meter wins, and a later
            // report with another name is ignored.
            for (DeviceDataBLE known : mDevices) {
                if (known.getAddress().equals(device.getAddress())) return;
            }
            mDevices.add(device);
            notifyDataSetChanged();
        }

        DeviceDataBLE getDevice(int position) {
            return mDevices.get(position);
        }

        void clear() {
            mDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, since the list only grows or is cleared and never reorders.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given and inflates a new one only for the first
            // use.
            if (view == null) view = mInflator.inflate(R.layout.listitem_device, viewGroup, false);
            DeviceDataBLE device = mDevices.get(i);
            ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
            ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
            return view;
        }
    }
}
