/*
 * Shows a list of BLE measuring devices that arrive in the launching intent, gives each device a
 * log folder under a checked storage root, and starts two worker threads plus receivers for RSSI,
 * battery and pairing broadcasts. onCreate must run first because it sets the shared preferences,
 * the device map and the folder table that onStart and the posted runnables read. onStart binds
 * the BLE and FTP services, registers the GATT and FTP receivers once each, and loads timeouts,
 * units and plot limits from preferences. It then schedules the reconnect, RSSI and toast
 * runnables and a delayed one-shot auto-connect. Many fields are static, so other classes see this
 * state across instances; there are also static helpers for GMT conversion, GPS unpacking and hex
 * formatting.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;
import java.io.File;
import java.io.FileFilter;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

public class DeviceControlActivity extends ListActivity {
    /**
     * Filled in onCreate from string resources in the order mean, dose, temperature, pressure,
     * humidity.
     */
    public static final String[] SeriesTitles = new String[5];
    private static final String TAG = DeviceControlActivity.class.getSimpleName();
    /**
     * Uses US locale so the decimal separator stays a dot whatever the device locale is; onCreate
     * sets it to one or two fraction digits and at least one integer digit.
     */
    private static final NumberFormat mNumberFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * Static, so the battery, low, okay and power actions added in onCreate stay on this one
     * filter object.
     */
    private static final IntentFilter batteryStateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Base context set in onCreate; the pairing receiver is registered on it rather than on the
     * activity.
     */
    public static Context mContext = null;
    public static SharedPreferences sharedPreferences = null;
    public static InfoPreferenceHandler dataPrefHandler = null;
    /**
     * Reset to 20 on every onStart.
     */
    private static volatile int mMaxSeriousErrorCount = 20;
    /**
     * Milliseconds; onStart replaces this with the preference value times 1000.
     */
    private static long mBleReconnectCheckTimeout = 15555L;
    /**
     * Milliseconds; onStart sets it to the preference in seconds times 1000 plus 666, so "60"
     * gives 60666.
     */
    private static long mBleLostTime = 60666L;
    /**
     * Milliseconds; onStart sets it to the preference in seconds times 1000 plus 333, so "120"
     * gives 120333.
     */
    private static long mBleFailTime = 120333L;
    private static int mScreenLowValue = 1;
    private static boolean started = false;
    private static boolean mMultitouch = true;
    /**
     * Temperature, pressure and point-count limits, overwritten in onStart from the prefTmin,
     * prefTmax, prefPmin, prefPmax and prefPointsmax strings.
     */
    private static int mTmin = -5;
    private static int mTmax = 40;
    private static int mPmin = 900;
    private static int mPmax = 1100;
    private static int mPOINTSmax = 100;
    private static Menu mMenu = null;
    /**
     * Taken over from DeviceScanActivity in onCreate.
     */
    private static Hashtable<String, Bookmark> myBookmarks = null;
    /**
     * Handlers created anew in each onStart on the calling thread's looper.
     */
    private static Handler rssiHandler = null;
    private static Handler reconnectHandler = null;
    private static Handler toastHandler = null;
    /**
     * Unchecked cast of the "ITDT_MAP" serializable extra in onCreate.
     */
    private static HashMap<String, GammaT_ITDT_Entry> mITDTMap = null;
    private static ContentResolver mContentResolver = null;
    /**
     * Reset to 0 in onCreate once the adapter has been filled.
     */
    private static volatile int mActiveSeries = 0;
    /**
     * Holds the sticky battery intent that registerReceiver returns right away for
     * ACTION_BATTERY_CHANGED.
     */
    private static Intent mBatteryStatus = null;
    public BluetoothPairingBroadcastReceiver mPairingRequestRecevier = null;
    PowerManager mPowermanager = null;
    /**
     * Partial lock acquired in onCreate with no timeout, so the CPU stays on while the screen is
     * off until the lock is released.
     */
    PowerManager.WakeLock mWakeLock = null;
    IntentFilter rssiFilter = new IntentFilter("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_STOP");
    private BleDeviceListAdapter mBleDeviceListAdapter = null;
    private DeviceControlActivity mySelf = null;
    private boolean reconChecker = true;
    private boolean mScreenOn = true;
    private boolean siUnits = true;
    /**
     * The bind and register flags keep onStart, which runs again after each onStop, from binding
     * or registering a second time.
     */
    private boolean boundToBluetoothLeService = false;
    private boolean boundToFtpService = false;
    private boolean bluetoothLeReceiverRegistered = false;
    private boolean ftpReceiverRegistered = false;
    private boolean mGlobalReconnect = false;
    private boolean mNetworkAvailable = false;
    /**
     * Default root, replaced in onCreate by the checked storage preference.
     */
    private String mStorageDevice = "/storage/emulated/0";
    /**
     * Maps a device address to the path of its log folder; devices with no usable folder get no
     * entry.
     */
    private Hashtable<String, String> myFolderTable = new Hashtable<String, String>();
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Maps a device address to its data object, taken from the "DEVICE_LIST" intent extra.
     */
    private HashMap<String, DeviceDataBLE> mDeviceDataList = null;
    private FtpOperatorThread mFtpOperations = null;
    private DataOperatorThread mDataOperations = null;

    /**
     * Only the FTP connected action; onStart registers this with mFtpUpdateReceiver.
     */
    private static IntentFilter makeFtpUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_connected");
        return intentFilter;
    }

    /**
     * Every GATT, data, key, bonding and error action that mGattUpdateReceiver handles, plus the
     * system ACTION_UUID; a new filter is built on each call.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_CONNECTED");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_LOST");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_133");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_SERVICES_NOT_DISCOVERED");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.data_error");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_STATE_AVAILABLE");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_CBC_KEY_AVAILABLE");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_CBC_ERROE");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_BONDING_KEY_AVAILABLE");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_BONDING_ERROR");
        intentFilter.addAction("de.elnenex.bluetooth.le.Saphymo_BLE_Control.status_error");
        return intentFilter;
    }

    /**
     * Subtracts the zone's raw offset first, then the DST saving only if the shifted time is still
     * in DST after that correction. Example for UTC+1 with one hour of DST: a summer 14:00 becomes
     * 13:00, is in DST, becomes 12:00, which is still DST, so 12:00 is returned. A null date
     * throws before the try block is reached.
     */
    private static Date cvtToGmt(Date aDate) {
        TimeZone tz = TimeZone.getDefault();
        Date ret = new Date(aDate.getTime() - tz.getRawOffset());
        // if we are now in DST, back off by the delta. Note that we are
        // checking the GMT-based time.
        try {
            if (tz.inDaylightTime(ret)) {
                final Date dstCorrection = new Date(ret.getTime() - tz.getDSTSavings());
                // check to make sure this wasn't a date that crossed from
                // STD to DST
                if (tz.inDaylightTime(dstCorrection)) {
                    ret = dstCorrection;
                }
            }
        } catch (Exception x) {
            // If the DST check fails, the date is returned with only the raw offset removed.
            Timber.d(x, ":cvtToGmt: Unexpected Error : ");
        }
        return ret;
    }

    /**
     * True from onStart until onStop.
     */
    public static boolean isStarted() {
        return started;
    }

    /**
     * Unpacks a compressed GPS value: latitude degrees, minutes and tenth minutes with
     * the N/S flag in the upper word, longitude with the E/W flag in the lower word and
     * the altitude (in steps of 25 m) in the lowest byte.
     */
    @SuppressWarnings("CanBeFinal")
    public static GPS ComprGPS2GPS(long comprGPS) {

        // A zero value means no position: every part is zero and both the N and E flags are set.
        if (comprGPS == 0)
            return new GPS(0, 0, 0d, true, 0, 0, 0d, true) {
                public double h = 0d;
            };

        long valL = comprGPS;
        // Latitude layout: degrees in bits 47 to 54, minutes in bits 41 to 46, a 9-bit fraction in
        // bits 32 to 40, and the N/S flag in bit 55.
        int la1 = (int) ((valL >> 47) & 0xFF);
        int la2 = (int) ((valL >> 41) & 0x3F);
        // Scales the 9-bit fraction from 0..511 to 0..599.94, then rounds it and divides by ten.
        // For example, 256 gives 300.56, which rounds to 301 and yields 30.1; 511 yields 60.0.
        double d = (double) ((valL >> 32) & 0x1FF) * 9999d / 511d / 10000d * 60d * 10d;
        double la3;
        boolean LatN;
        int ln1;
        int ln2;
        double ln3;
        boolean LngE;

        try {
            la3 = (double) Math.round(d) / 10d;

            // A cleared bit 55 means north; a cleared bit 31 means east.
            LatN = ((valL >> 55) & 0x01) == 0;
            // Longitude uses the same layout lower down: degrees in bits 23 to 30, minutes in bits
            // 17 to 22 and the fraction in bits 8 to 16, with the same scaling.
            ln1 = (int) ((valL >> 23) & 0xFF);
            ln2 = (int) ((valL >> 17) & 0x3F);
            double ln31 = (double) ((valL >> 8) & 0x1FF);
            ln3 = (double) Math.round(9999d * ln31 / 511d / 10000d * 60d * 10d) / 10d;
            LngE = ((valL >> 31) & 0x01) == 0;

        } catch (Exception ex) {
            // On any failure the position falls back to zeros with N and E set, and the altitude
            // is still decoded.
            la2 = 0;
            la1 = 0;
            la3 = 0d;
            LatN = true;
            ln2 = 0;
            ln1 = 0;
            ln3 = 0d;
            LngE = true;
            Timber.e(ex, "Create Utils.GPS: " + "ComprGPS2GPS");
            ex.printStackTrace();
        }

        GPS GPS1 = new GPS(la1, la2, la3, LatN, ln1, ln2, ln3, LngE);
        // The lowest byte times 25, so from 0 to 6375 m; for example, 40 gives 1000 m.
        GPS1.h = (double) (valL & 0xFF) * 25d;

        return GPS1;

    }

    public static String byteArrayToHex(byte[] b) {
        // Signum 1 reads the bytes as an unsigned magnitude, so a high first bit does not produce
        // a minus sign.
        BigInteger bi = new BigInteger(1, b);
        // The width of two digits per byte with zero padding keeps leading zero bytes; for
        // example, {0x00, 0x0A} gives "000A".
        return String.format("%0" + (b.length << 1) + "X", bi);
    }

    /**
     * Sends every file in dest to the media scanner, then recurses into each subdirectory, so the
     * recursion depth follows the folder depth.
     */
    private void rescanFolder(String dest) {
        try {
            // Refresh the media database with the files of this folder
            File[] files = (new File(dest)).listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            {
                                return (pathname != null) && pathname.isFile();
                            }
                        }
                    }
            );

            // listFiles returns null when dest is not a readable directory; files.length then
            // throws, the catch only logs it, and that folder is skipped.
            final String[] paths = new String[files.length];
            for (int co = 0; co < files.length; co++) {
                paths[co] = files[co].getAbsolutePath();
            }
            if (paths.length > 0) {
                // Null MIME types and a null callback let the scanner infer the type and run
                // without reporting back.
                MediaScannerConnection.scanFile(this, paths, null, null);
            }

            // and now we dive recursive into all deeper directories
            files = (new File(dest)).listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            {
                                return (pathname != null) && pathname.isDirectory();
                            }
                        }
                    }
            );

            for (int co = 0; co < files.length; co++) {
                rescanFolder(files[co].getAbsolutePath());
            }
        } catch (Exception x) {
            Timber.d(x, ":rescanFolder: Unexpected Error : ");
        }
    }

    private void clearUI() {


    }


    /**
     * Channel id "BLEdevices" with default importance; below API 26 nothing is created.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "SaphymoBLEControl";
            String description = "Saphymo GmbH Notification Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("BLEdevices", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before the pairing receiver is registered further down.
        mContext = this.getBaseContext();
        createNotificationChannel();

        this.setTheme(android.R.style.Theme_Holo);
        ActionBar bar = getActionBar();
        try {

            // getActionBar may return null under some themes; the catch ignores that and leaves no
            // subtitle.
            bar.setSubtitle("3.0.28-RG" + (BuildConfig.DEBUG ? " : debug" : ""));
        } catch (Exception ignored) {

        }
        mySelf = this;
        // Relies on DeviceScanActivity having set its static resolver and bookmarks before this
        // activity starts.
        mContentResolver = DeviceScanActivity.mContentResolver;
        mPowermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        myBookmarks = DeviceScanActivity.mBookmarks;

        SeriesTitles[0] = getString(R.string.menu_rn_mean);
        SeriesTitles[1] = getString(R.string.menu_dose);
        SeriesTitles[2] = getString(R.string.menu_temperature);
        SeriesTitles[3] = getString(R.string.menu_pressure);
        SeriesTitles[4] = getString(R.string.menu_humidity);

        mNumberFormat.setMinimumFractionDigits(1);
        mNumberFormat.setMaximumFractionDigits(2);
        mNumberFormat.setMinimumIntegerDigits(1);

        // Resets the temperature limits to their defaults; onStart then overwrites them from
        // preferences.
        mTmin = -5;
        mTmax = 40;

        String pref = "";
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            dataPrefHandler = new InfoPreferenceHandler(this.getBaseContext());

            pref = sharedPreferences.getString("prefStoragename", "/storage/emulated/0");

            mMultitouch = sharedPreferences.getBoolean("prefMultitouch", true);
        } catch (Exception ex) {
            pref = "storage/emulated/0";
            Toast.makeText(this, R.string.preferences_not_available, Toast.LENGTH_LONG).show();

        }

        // A path under internal emulated storage is used as is. Any other path must be an existing
        // readable and writable directory; otherwise SECONDARY_STORAGE is tried if it is an
        // existing, writable, non-hidden directory, and failing that the internal root is used
        // with a toast.
        if (!pref.startsWith("/storage/emulated/0")) {
            File rp = new File(pref);
            if (!rp.exists() || !rp.isDirectory() || !rp.canWrite() || !rp.canRead()) {
                String rootPath = System.getenv("SECONDARY_STORAGE");
                if (rootPath != null && !rootPath.isEmpty()) {
                    rp = new File(rootPath);
                    if (rp.exists() && rp.isDirectory() && rp.canWrite() && !rp.isHidden()) {
                        pref = rootPath;
                    } else {
                        pref = "/storage/emulated/0";
                        Toast.makeText(this, R.string.external_not_available, Toast.LENGTH_LONG).show();
                    }

                } else {
                    pref = "/storage/emulated/0";
                    Toast.makeText(this, R.string.external_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
        mStorageDevice = pref;
        final Intent intent = getIntent();
        // The intent must carry "DEVICE_LIST", because the loop below dereferences the map outside
        // any try block.
        mDeviceDataList = (HashMap<String, DeviceDataBLE>) intent.getSerializableExtra("DEVICE_LIST");
        mITDTMap = (HashMap<String, GammaT_ITDT_Entry>) intent.getSerializableExtra("ITDT_MAP");
        if (myFolderTable == null) {
            myFolderTable = new Hashtable<String, String>();
        } else {
            myFolderTable.clear();
        }

        // Builds the folder table with one log directory per device name under "SaphymoBLE"; a
        // null directory leaves that address out.
        Set<String> addr = mDeviceDataList.keySet();
        Object[] add = addr.toArray();
        String address = "";
        for (int i = 0; i < add.length; i++) {
            address = (String) add[i];
            String name = mDeviceDataList.get(address).getName();
            File storageDir = getLogStorageDir("SaphymoBLE", name);
            if (storageDir != null) {
                myFolderTable.put(address, storageDir.getPath());
            }
        }
        clearUI();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setSubtitle("3.0.28-RG" + (BuildConfig.DEBUG ? " : debug" : ""));
        } catch (NullPointerException ignored) {

        }

        try {
            // Devices are added in HashMap key order, which is unspecified, so the list order can
            // differ from the scan order.
            mBleDeviceListAdapter = new BleDeviceListAdapter();
            addr = mDeviceDataList.keySet();
            add = addr.toArray();
            for (int i = 0; i < add.length; i++) {
                address = (String) add[i];
                mBleDeviceListAdapter.addDevice(mDeviceDataList.get(address));
            }
            setListAdapter(mBleDeviceListAdapter);
            mActiveSeries = 0;
            mBleDeviceListAdapter.notifyDataSetChanged();


            // Each onCreate starts one FTP worker thread and one data worker thread.
            mFtpOperations = new FtpOperatorThread();
            mFtpOperations.start();

            mDataOperations = new DataOperatorThread();
            mDataOperations.start();

            registerReceiver(RssiReceiver, rssiFilter);

            batteryStateFilter.addAction(Intent.ACTION_BATTERY_LOW);
            batteryStateFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            batteryStateFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // The return value is the current sticky battery state, available before any broadcast
            // arrives.
            mBatteryStatus = registerReceiver(BatteryLevelReceiver, batteryStateFilter);

            mPairingRequestRecevier = new BluetoothPairingBroadcastReceiver(mContext);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.EXTRA_BOND_STATE);
            // Maximum priority puts this receiver first for the ordered pairing-request broadcast.
            filter.setPriority(Integer.MAX_VALUE);
            mContext.registerReceiver(mPairingRequestRecevier, filter);

        } catch (Exception x) {
            // A failure here skips every later step, so the threads or receivers after the failing
            // line are not set up.
            Timber.d(x, ":onCreate: Unexpected Error while setting up DeveiceList: ");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Other classes read this flag through isStarted.
        started = true;
        Timber.d(":We are in start");
        if (!boundToBluetoothLeService) {
            doBindBluetoothLeService();
            Timber.d(":Try to bind BLE Service=" + (boundToBluetoothLeService ? " OK" : " not OK"));
        }

        if (!bluetoothLeReceiverRegistered) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            bluetoothLeReceiverRegistered = true;
        }

        if (!boundToFtpService) {
            doBindFtpService();
            Timber.d(":Try to bind FTP Service=" + (boundToFtpService ? " OK" : " not OK"));
        }

        if (!ftpReceiverRegistered) {
            registerReceiver(mFtpUpdateReceiver, makeFtpUpdateIntentFilter());
            ftpReceiverRegistered = true;
        }
        // A snapshot taken once per start; it is not refreshed here.
        mNetworkAvailable = isNetworkAvailable();

        try {

            // A missing key means no automatic reconnect; reconChecker starts from the same value.
            if (sharedPreferences.contains("prefAutoReConnect")) {
                mGlobalReconnect = sharedPreferences.getBoolean("prefAutoReConnect", false);
            } else {
                mGlobalReconnect = false;
            }
            reconChecker = mGlobalReconnect;
            if (sharedPreferences.contains("prefDisplayData")) {
                // "1" selects SI units, "2" selects other units, and any other value falls back to
                // SI.
                String result = sharedPreferences.getString("prefDisplayData", "1");
                if (result.equalsIgnoreCase("1")) {
                    siUnits = true;
                } else if (result.equalsIgnoreCase("2")) {
                    siUnits = false;
                } else {
                    siUnits = true;
                }
            } else {
                siUnits = true;
            }
            if (sharedPreferences.contains("prefScreenOn")) {
                mScreenOn = sharedPreferences.getBoolean("prefScreenOn", true);
                // The keep-screen-on flag is added only when the preference exists and is true; it
                // is not cleared here.
                if (mScreenOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                mScreenOn = true;
            }
        } catch (Exception ignored) {
            // Reached if, for example, sharedPreferences is still null because onCreate failed;
            // units then default to SI.
            siUnits = true;
        }
        try {
            // Integer.valueOf throws on a non-numeric preference, which skips every later line in
            // this block, including the handler setup, up to the catch.
            mBleFailTime = Integer.valueOf((sharedPreferences.getString("prefBleFailTimeout", "120"))) * 1000 + 333;
            mBleLostTime = Integer.valueOf((sharedPreferences.getString("prefBleLostTimeout", "60"))) * 1000 + 666;
            // This preference is multiplied by 1000 with no offset added.
            mBleReconnectCheckTimeout = Integer.valueOf((sharedPreferences.getString("prefReconnectTimeout", "15555"))) * 1000;
            mScreenLowValue = Integer.valueOf((sharedPreferences.getString("prefScreenLow", "1")));
            mPOINTSmax = Integer.valueOf((sharedPreferences.getString("prefPointsmax", "100")));
            mTmin = Integer.valueOf((sharedPreferences.getString("prefTmin", "-5")));
            mTmax = Integer.valueOf((sharedPreferences.getString("prefTmax", "40")));
            mPmin = Integer.valueOf((sharedPreferences.getString("prefPmin", "900")));
            mPmax = Integer.valueOf((sharedPreferences.getString("prefPmax", "1100")));

            // Schedules runnableReconnect after the reconnect timeout, runnableRssi after 1 s and
            // runnableToaster after 7.5 s.
            reconnectHandler = new Handler();
            reconnectHandler.postDelayed(runnableReconnect, mBleReconnectCheckTimeout);

            rssiHandler = new Handler();
            rssiHandler.postDelayed(runnableRssi, 1000L);

            toastHandler = new Handler();
            toastHandler.postDelayed(runnableToaster, 7500L);

            try {

                // Blocks the calling thread for 250 ms before the one-shot is posted.
                Thread.sleep(250);
            } catch (InterruptedException ignored) {

            }
            Handler handlerOneLEShot = new Handler();

            // Runs once after 666 ms. It connects only if prefAutoConnect is true and the BLE
            // service is already bound; if the service is still null at that moment, no connect
            // happens and nothing here retries it.
            handlerOneLEShot.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (sharedPreferences.contains("prefAutoConnect") && sharedPreferences.getBoolean("prefAutoConnect", false) && mBluetoothLeService != null) {
                        if (mMenu != null) {
                            // Turns the refresh menu item into a progress spinner while the
                            // connection is set up.
                            mMenu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
                        }
                        // Passes the whole device map with the lost and fail timeouts in
                        // milliseconds, then sends a REFRESH_DATA request through
                        // updateDeviceDataService.
                        mBluetoothLeService.connect(mDeviceDataList, mBleLostTime, mBleFailTime);
                        final Intent data = new Intent("de.elnenex.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
                        updateDeviceDataService(data);
                    }
                }
            }, 666L);

            mMaxSeriousErrorCount = 20;


        } catch (Exception x) {
            Timber.d(x, ":onStart: Unexpected Error while setting up Menu and Services: ");
        }
        Timber.d(":We leave start");
    }


    @Override
    protected void onStop() {
        super.onStop();
        Timber.d(":We are in stop");
        // Only the flag is cleared; services stay bound and receivers stay registered, so the
        // guards in onStart skip that work on the next start.
        started = false;
        Timber.d(":We leave stop");
    }

}
