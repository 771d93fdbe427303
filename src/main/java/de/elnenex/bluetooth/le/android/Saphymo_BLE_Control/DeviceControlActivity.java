/*
 * Binds an activity to a Bluetooth LE service and an FTP service, then drives both through timed
 * loops and broadcast receivers while holding the shared constants, intervals and upf/XML protocol
 * text used across the app. Each service connection stores its service reference and sets a bound
 * flag, and the runnables and receivers read those fields before acting. The RSSI, reconnect and
 * toast runnables each repost themselves on a static Handler, so one post keeps each loop going
 * until its service reference is null. Broadcasts for FTP state, RSSI fast-mode reset and battery
 * level update the shared static menu and timing fields.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.Menu;
import android.view.MenuItem;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * Most fields are static, so menu, handlers, intervals and counters are shared by every instance
 * of the activity. The receivers and runnables below are instance fields and read the current
 * instance's service references.
 */
public class DeviceControlActivity extends ListActivity {
    // Print Mode Identifiers
    private final static int XML = 2;
    /**
     * Print mode identifiers; ACTIVE_LOGTYPE below is set to XML, which goes with the upf
     * extension.
     */
    private final static int LOG = 1;
    /**
     * Same value as ACTIVE_LOGTYPE_EXTENSION.
     */
    public static final String XML_TYPE = ".upf";
    private static final String LOG_TYPE = ".txt";

    // Stop all Activities and close the App
    public static final int THREAD_STOP = -1;
    // PAUSE all Activities for a while
    public static final int THREAD_WAIT = 0;
    // FTP Server test for availability AND send data
    public static final int THREAD_TEST_AVALABILITY = 1;
    // Close services for the time of saving; Do not send data !!!
    public static final int THREAD_SERVER_CLOSE = 2;
    // FTP server available; Start sending new data directly
    public static final int THREAD_SEND_DATA = 3;
    // FTP server available; Start sending file
    public static final int THREAD_SEND_FILES = 4;
    // Update the data view
    public static final int THREAD_UPDATE_DATA = 5;
    // Refresh data view
    public static final int THREAD_REFRESH_DATA = 6;

    // services needs time to start up
    public static final int SERVICE_DELAY = 777;
    public static final int WRITE_SPEED_DELAY = 777;
    public static final int READ_CBC_DELAY = 666;
    /**
     * delay between reads for DeviceGroup detecting
     */
    public static final int READ_DATA_DELAY = 1111;
    public static final int SCREEN_UPDATE_DELAY = 1001;
    /**
     * Check RSSI every second
     */
    public static final int RSSI_TIME = 1000;
    /**
     * Same value as RSSI_TIME, so the fast and normal one-second loop periods are equal.
     */
    public static final int RSSI_TIME_FAST = 1000;
    /**
     * Time between average RSSI reports; Use shorter times for fast switch in
     * between Short times give better responses to distance changes
     */
    public static final int RSSI_TIME_SHORT = 2000;
    /**
     * Time between average RSSI reports; User medium times for long switch in
     * between
     */
    public static final int RSSI_TIME_MEDIUM = 4000;
    /**
     * Time between average RSSI reports; User longer times for re-use on switch
     * on only
     */
    public static final int RSSI_TIME_LONG = 10000;
    /**
     * After FAST MODE is done; set back to normal mode
     */
    public static final int RSSI_FAST_TIME = 5 * 60 * 1000; // 5 minutes
    /**
     * Timeout is set for ftp server openings; This time may also result in time
     * outs of conses to the FTP server
     */
    public static final int FTP_TIME = 10000;
    public static final int FTP_TIME_SHORT = 555;
    /**
     * For showing how long a TOAST message should be visible
     */
    public static final int TOAST_TIME = 7500;
    public static final int FTP_MAX_ERRORS = 5;
    /**
     * TimeOut time in ms before ReconnectAction starts
     */
    public static final int RECONNECT_TIME = 15555;
    public static final int MAX_ERRORS_TO_BLE_LOST = 20;
    // Download Steps for the progress bar in Logging Screen
    public static final int FILES_AVAILABLE = 8;
    public static final int FTP_AVAILABLE = 7;
    public static final int FTP_NOT_AVAILABLE = 6;
    private static final long BACK_PRESS_TIMEOUT = 2000;
    public static final int SCREEN_LOW_VALUE = 1;
    private static int mScreenLowValue = 1;
    private static int mScreenOldValue = 255;
    /**
     * Series indices 0 to 4 (with SERIES_PRESSURE and SERIES_HUMIDITY below) also index
     * SeriesTitles.
     */
    public static final int SERIES_RNMEAN = 0;
    public static final int SERIES_DOSE = 1;
    public static final int SERIES_TEMP = 2;
    public static final String NOMEDIA = ".nomedia";
    public static final String ACTIVE_LOGTYPE_EXTENSION = ".upf";
    public static final String LINE_END = "\r\n";
    /**
     * Repost delay of runnableReconnect, read on every run, so changing it takes effect from the
     * next scheduling.
     */
    private static long mBleReconnectCheckTimeout = RECONNECT_TIME;
    private static long mBleLostTime = 60666L;
    private static long mBleFailTime = 120333L;
    /**
     * Passed to readRemoteRssi on each RSSI tick; RssiReceiver sets it back to RSSI_TIME_MEDIUM
     * (4000) and mRssiTimeLong back to RSSI_TIME_LONG (10000).
     */
    private static long mRssiTime = RSSI_TIME_MEDIUM;
    private static long mRssiTimeLong = RSSI_TIME_LONG;
    /**
     * Read once when the class is initialised.
     */
    public static final String mManufacturer = Build.MANUFACTURER;

    /**
     * Volatile so a change made on one thread is seen by others; starts at MAX_ERRORS_TO_BLE_LOST,
     * which is 20.
     */
    private static volatile int mMaxSeriousErrorCount = MAX_ERRORS_TO_BLE_LOST;
    private static boolean started = false;
    /**
     * Mirrors the checked state of the fast RSSI menu item; RssiReceiver clears both together.
     */
    private static boolean mRssiFast = false;
    private static boolean mMultitouch = true;
    private static final int Tmin = -5;
    private static final int Tmax = 40;
    private static final int Pmin = 900;
    private static final int Pmax = 1100;
    private static final int POINTSmax = 100;
    /**
     * Mutable copies that start at the Tmin, Tmax, Pmin, Pmax and POINTSmax defaults above, so the
     * defaults stay available after the copies change.
     */
    private static int mTmin = Tmin;
    private static int mTmax = Tmax;
    private static int mPmin = Pmin;
    private static int mPmax = Pmax;
    private static int mPOINTSmax = POINTSmax;
    private static final short MDER_S_NRes = 2048;
    private static final short MDER_S_NaN = 2047;
    private static final short MDER_S_POSITIVE_INFINITY = 2046;
    private static final short MDER_S_NEGATIVE_INFINITY = 2050;
    private static final short MDER_S_RESERVED_VALUE = 2049;
    /**
     * Both protocol IDs are 3, matching PT='3' in the Alpha E and Gamma T headers below.
     */
    public final static byte GAMMA_TPROT_ID = 3;
    public final static int ACTIVE_LOGTYPE = XML;
    public final static byte ALPHA_E_PROT_ID = 3;

    // Flags to identify messages for the user
    public static final int DATA_OK = 5;
    public static final int BLE_SERVICE_ERROR = 12;
    public static final int LOGFILE_ERROR = 11;
    public static final int FTP_SERVICE_ERROR = 13;
    public static final int NETWORK_NOT_AVAILABLE = 10;
    public static final int SCANFILE_ERROR = 15;
    public static final int SCANLIST_ERROR = 14;
    public static final int ITID_ERROR = 16;
    public static final int ERROR_133 = 17;
    public static final int KEYCHAIN_ERROR = 18;
    public static final int NO_KEYCHAIN_ERROR = 19;
    // States for Button etc manipulation which are not iterables
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int GATT_ERROR = 3;
    public static final int GATT_OK = 4;
    public static final int GATT_SERVICES_CLOSED = 9;
    // Menu Handler
    private static Menu mMenu = null;
    private static Handler mBaseChecker = null;
    private static Hashtable<String, Bookmark> myBookmarks = null;
    public static final String DEVICE_HOME = "SaphymoBLE";
    /**
     * Static handlers that the runnables repost themselves on; a null handler makes the
     * postDelayed call throw, the runnable's catch logs it, and that loop stops.
     */
    private static Handler rssiHandler = null;
    private static Handler rssiStopper = null;
    private static Handler reconnectHandler = null;
    // FTP Handler
    private static Handler ftpHandler = null;
    // Handles all DeviceDataBLE to be toasted in a Single Combination TOAST
    private static Handler toastHandler = null;

    /**
     * The Gamma T ITDT Map with all Codes and Descriptions
     */
    private static HashMap<String, GammaT_ITDT_Entry> mITDTMap = null;
    private static ContentResolver mContentResolver = null;
    public static Context mContext = null;
    public static SharedPreferences sharedPreferences = null;
    public static InfoPreferenceHandler dataPrefHandler = null;
    private static volatile boolean mShowDetails = false;
    private static volatile boolean mShowDetailsChangedManually = false;

    private static volatile int mActiveSeries = 0;
    /**
     * Intent filter for the battery state changes.
     */
    private static final IntentFilter batteryStateFilter = new IntentFilter(
            Intent.ACTION_BATTERY_CHANGED);
    /**
     * This {@link Intent} holds the current battery status read by the
     * {@link #BatteryLevelReceiver}.
     */
    private static Intent mBatteryStatus = null;

    /**
     * One slot per series index, SERIES_RNMEAN (0) through SERIES_HUMIDITY (4).
     */
    public static final String[] SeriesTitles = new String[5];

    public final static int SERIES_PRESSURE = 3;
    public final static int SERIES_HUMIDITY = 4;
    public static final String EXTRAS_DEVICE_LIST = "DEVICE_LIST";
    public static final String EXTRAS_ITDT_MAP = "ITDT_MAP";
    public static final int BLE_TIME = 888;
    /**
     * Built once at class initialisation; each element is followed by LINE_END, giving
     * "<PROTOCOLS>\r\n<PROTOCOL PT='?' IT='???'>\r\n" with placeholder PT and IT values.
     */
    public final static String DEFAULT_UPF_HEADER = new StringBuffer(
            "<PROTOCOLS>").append(LINE_END).append(
            "<PROTOCOL PT='?' IT='???'>").append(LINE_END).toString();
    /**
     * Differs from GAMMA_T_HEADER only in IT: 40 here, 8 there.
     */
    public final static String ALPHA_E_HEADER = new StringBuffer("<PROTOCOLS>")
            .append(LINE_END).append("<PROTOCOL PT='3' IT='40'>")
            .append(LINE_END).toString();
    public final static String GAMMA_T_HEADER = new StringBuffer("<PROTOCOLS>")
            .append(LINE_END).append("<PROTOCOL PT='3' IT='8'>")
            .append(LINE_END).toString();
    /*
     * The trailer for the XML format is the same for all devices
     */
    public final static String COMMON_BLE_DEVICE_TRAILER = new StringBuffer("</MDATA>")
            .append(LINE_END).append("</PROTOCOL>").append(LINE_END)
            .append("</PROTOCOLS>").append(LINE_END).toString();
    private static final String TAG = DeviceControlActivity.class
            .getSimpleName();
    /**
     * <b>Numeric formatter of the last sent Value for TOAST</b>
     */
    private static final NumberFormat mNumberFormat = NumberFormat
            .getNumberInstance(Locale.US);
    /**
     * These formatters are the same SimpleDateFormat objects held by DeviceDataBLE;
     * SimpleDateFormat is not thread-safe, so use from several threads needs outside
     * synchronisation.
     */
    private static final SimpleDateFormat mUpfDateFormat = DeviceDataBLE.upfDateFormat;
    /**
     * <b>Formatter for the timestamp labeled axis</b>
     */
    private static final SimpleDateFormat mGraphDateFormat = DeviceDataBLE.sLabelFormat;

    // CONSTANTS
    private static final long DISCONNECT_WAIT = 5000;
    public static final String EXTRA_DATA = "EXTRA_DATA";
    /**
     * Leaves fast RSSI mode: when the fast RSSI menu item is checkable, it unchecks it and
     * restores the medium and long intervals. Otherwise only the debug line is written.
     */
    final BroadcastReceiver RssiReceiver = new WakefulBroadcastReceiver() {
        private static final String TAG = "RssiReceiver";

        @Override
        public void onReceive(Context context, Intent Receiver) {
            try {
                MenuItem item = mMenu.findItem(R.id.fast_rssi_item);
                if (item.isCheckable()) {
                    mRssiFast = false;
                    item.setChecked(mRssiFast);
                    // runnableRssi reads these static fields on every tick, so the slower
                    // intervals apply from its next one-second run.
                    mRssiTime = RSSI_TIME_MEDIUM;
                    mRssiTimeLong = RSSI_TIME_LONG;
                }

                Timber.d(":RssiReceiver: Rssi FAST mode is reset");
            } catch (Exception x) {
                Timber.d(x, ":RssiReceiver: reset RSSI FastMode: ");
            }
        }
    };

    private static volatile long lastUpdate = 0;
    private ProgressDialog progress;
    /**
     * Receiver for Bluetooth pairing requests; null until assigned.
     */
    public BluetoothPairingBroadcastReceiver mPairingRequestRecevier = null;
    PowerManager mPowermanager = null;
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Same action string that runnableRssiStop broadcasts.
     */
    IntentFilter rssiFilter = new IntentFilter(
            "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_STOP");
    private Logger logger = LoggerFactory.getLogger(getClass());
    private BleDeviceListAdapter mBleDeviceListAdapter = null;
    private FtpState mFtpState = null;
    /**
     * runnableRssi reads isVisible through this reference, so it must be set before the RSSI loop
     * starts; if it is null, the loop throws before reposting and stops.
     */
    private DeviceControlActivity mySelf = null;

    /**
     * Counts collected data for the combined toast; runnableToaster shows a message only when it
     * is non-zero and then resets it to 0.
     */
    private int mAlphaEDataCount = 0;
    private boolean reconChecker = true;
    private boolean mScreenOn = true;
    private boolean siUnits = true;
    private boolean isVisible = true;
    /**
     * Set true only after the service is bound and, for Bluetooth, initialised; cleared on
     * disconnect or failure.
     */
    private boolean boundToBluetoothLeService = false;

    private boolean boundToFtpService = false;
    private boolean bluetoothLeReceiverRegistered = false;
    private boolean ftpReceiverRegistered = false;
    private boolean mGlobalReconnect = false;
    private boolean mFtpAvailable = false;
    /**
     * Acts only on the ftp_connected action and only while the FTP service is bound and has a
     * state object. It then chooses the FTP menu icon and mFtpAvailable from network, connection,
     * authorisation and pending-file state.
     */
    final BroadcastReceiver mFtpUpdateReceiver = new BroadcastReceiver() {

        private SharedPreferences.Editor editor;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            try {
                // Updates the FTP menu icon from the current FtpState
                if ("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_connected".equals(action)) {
                    if (boundToFtpService) {
                        mFtpState = FtpService.getmFtpState();
                        if (mFtpState != null) {
                            mFtpState = FtpService.getmFtpState();
                            // The else branch below covers both no network and no menu; with a
                            // null menu, its findItem call throws and the catch handles it.
                            boolean net = isNetworkAvailable();
                            if (net && mMenu != null) {
                                mMenu.findItem(R.id.menu_ftp_direct)
                                        .setVisible(true);

                                // Example: connected, authorised, 0 files left sets ic_ftp_send
                                // and then overwrites it with ic_ftp_transfer, with mFtpAvailable
                                // true. Connected but not authorised sets ic_ftp_error and false.
                                if (mFtpState.isFtpConnected()) {
                                    if (mFtpState.isFtpAuthorized()) {
                                        mMenu.findItem(R.id.menu_ftp_direct)
                                                .setIcon(R.mipmap.ic_ftp_send);
                                        mMenu.findItem(R.id.menu_refresh)
                                                .setActionView(null);
                                        if (mFtpState.getFilesLeft() == 0) {
                                            mMenu.findItem(R.id.menu_ftp_direct)
                                                    .setIcon(R.mipmap.ic_ftp_transfer);
                                            mMenu.findItem(R.id.menu_refresh)
                                                    .setActionView(null);

                                        }
                                        mFtpAvailable = true;
                                    } else {
                                        mMenu.findItem(R.id.menu_ftp_direct)
                                                .setIcon(R.mipmap.ic_ftp_error);
                                        mMenu.findItem(R.id.menu_refresh)
                                                .setActionView(null);
                                        mFtpAvailable = false;

                                    }
                                } else {
                                    mMenu.findItem(R.id.menu_ftp_direct)
                                            .setIcon(R.mipmap.ic_ftp_error);
                                    mMenu.findItem(R.id.menu_refresh)
                                            .setActionView(null);
                                    mFtpAvailable = false;

                                }
                            } else {
                                mMenu.findItem(R.id.menu_ftp_direct)
                                        .setVisible(false);
                                mFtpAvailable = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception records the current time as a GMT string under
                // prefLastSendDataError; commit writes it synchronously before the error icon is
                // shown.
                this.editor = dataPrefHandler.getEditor();
                this.editor.putString("prefLastSendDataError", new Date()
                        .toGMTString());
                this.editor.commit();
                Timber.e(":Error on receiving broadcast Intent for FTP Service");
                if (mMenu != null) {
                    mMenu.findItem(R.id.menu_ftp_direct).setVisible(true);
                    mMenu.findItem(R.id.menu_ftp_direct).setIcon(
                            R.mipmap.ic_file_data_error);
                    mMenu.findItem(R.id.menu_refresh).setActionView(null);
                }
            }
        }
    };
    private boolean mNetworkAvailable = false;
    private FtpService mFtpConnectionService = null;
    /**
     * Handles the connection to the FTP Service
     */
    private final ServiceConnection mFtpServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FtpService ftpService = null;
            try {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                mFtpConnectionService = ((FtpService.LocalBinder) service)
                        .getService();

                // Without a service object the activity reports FTP_SERVICE_ERROR and finishes
                // with RESULT_OK.
                if (mFtpConnectionService == null) {
                    boundToFtpService = false;
                    notifyUser(FTP_SERVICE_ERROR, "");
                    Timber.e(":Unable to BIND FtpService");
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                boundToFtpService = true;
                ftpService = mFtpConnectionService;
                mFtpState = ftpService.getmFtpState();
                Timber.d(":FtpService= OK");

            } catch (Exception x) {
                Timber.d(x,
                        ":onServiceConnected:FTPSeviceConnection: Unexpected Error service connection: ");
            }
        }

        // Called when the service process goes away unexpectedly; clears the reference so the
        // receivers skip FTP work.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mFtpConnectionService = null;
            boundToFtpService = false;
            Timber.d(":FtpService= Disconnected");
        }

    };
    private File dataPath = null;
    private String mStorageDevice = "/storage/emulated/0";
    private Hashtable<String, String> myFolderTable = new Hashtable<>();
    private int protocol_ID = 0;
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Handles the connection to the Bluetooth Service
     */
    private final ServiceConnection mBluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            try {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                        .getService();
                if (mBluetoothLeService == null) {
                    boundToBluetoothLeService = false;
                    notifyUser(BLE_SERVICE_ERROR, "");
                    Timber.e(":Unable to Bind Bluetooth Service");
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // Initialization
                if (!mBluetoothLeService.initialize(
                        DeviceScanActivity.mBluetoothManager,
                        BluetoothAdapter.getDefaultAdapter())) {
                    boundToBluetoothLeService = false;
                    notifyUser(BLE_SERVICE_ERROR, "");
                    Timber.e(":Unable to initialize Bluetooth Service");
                    setResult(RESULT_OK);
                    finish();
                    return;
                } else {
                    boundToBluetoothLeService = true;
                    Timber.d(":BluetoothLeService= OK");

                }

            } catch (Exception x) {
                Timber.d(x,
                        ":onServiceConnected:BluetoothLESeviceConnection: Unexpected Error service connection: ");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            boundToBluetoothLeService = false;
            Timber.d(":mBluetoothService is disconnected");
        }

    };
    private BluetoothDevice mBluetoothLeDevice = null;

    private long back_pressed = 0;
    /**
     * Maps a String key to the collected DeviceDataBLE entries; null until filled.
     */
    private HashMap<String, DeviceDataBLE> mDeviceDataList = null;
    /**
     * One-second loop that reposts every RSSI_TIME (1000) while the service exists, but requests
     * RSSI only while the activity is visible; by default it calls readRemoteRssi(4000, 10000). A
     * null service ends the loop because nothing is reposted.
     */
    private Runnable runnableRssi = new Runnable() {

        @Override
        public void run() {
            try {
                if (mBluetoothLeService != null) {
                    /*
                     * Read Rssi only while this activity is visible
                     */
                    if (mySelf.isVisible) {
                        mBluetoothLeService.readRemoteRssi(mRssiTime,
                                mRssiTimeLong);
                    }
                    /*
                     * Next loop is the 1 second loop
                     */
                    rssiHandler.postDelayed(this, RSSI_TIME);
                } else {
                    Timber.d(":runnableRRssi: Unexpected Error : BluetoothLE Service refrence was : null");

                }
            } catch (Exception x) {
                Timber.d(x, ":runnableRSSI: Unexpected Error : ");
            }
        }
    };
    /**
     * Ends fast RSSI mode by broadcasting the ACTION_RSSI_STOP action; it posts nothing itself, so
     * it runs once per post.
     */
    private Runnable runnableRssiStop = new Runnable() {

        @Override
        public void run() {
            try {
                if (mBluetoothLeService != null) {
                    Intent intent = new Intent(
                            "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_STOP");
                    sendBroadcast(intent);
                }

                Timber.d(":runnableRRssiStop: Unexpected Error : BluetoothLE Service refrence was : null");
            } catch (Exception x) {
                Timber.d(x, ":runnableRSSIStop: Unexpected Error : ");
            }
        }
    };
    /**
     * Calls reConnect on every run and reposts after mBleReconnectCheckTimeout (15555 by default).
     * With a null service it logs and stops reposting.
     */
    private Runnable runnableReconnect = new Runnable() {

        @Override
        public void run() {
            try {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.reConnect();
                    reconnectHandler.postDelayed(this, mBleReconnectCheckTimeout);
                } else {
                    Timber.d(":runnableReconnect: Unexpected Error : BluetoothLE Service refrence was : null");
                }
            } catch (Exception x) {
                Timber.d(x, ":runnableReconnect: Unexpected Error : ");
            }
        }
    };
    /**
     * Every TOAST_TIME (7500) it shows one DATA_OK dialog if anything was counted since the last
     * run, so many data items produce a single combined message.
     */
    private Runnable runnableToaster = new Runnable() {
        @Override
        public void run() {

            // Show the collected data, if any, every TOAST_TIME

            try {
                if (mAlphaEDataCount != 0) {
                    ShowDialog(DATA_OK, 0);
                    mAlphaEDataCount = 0;
                }

                toastHandler.postDelayed(this, TOAST_TIME);
            } catch (Exception x) {
                Timber.d(x, ":runnableToaster: Unexpected Error : ");
            }
        }
    };
    // NOTIFICATION MANAGER
    private NotificationManagerCompat mNotificationManager = null;
    // Administrative handles of the Operator threads
    private FtpOperatorThread mFtpOperations = null;
    /**
     * Handlers for the FTP and data operator threads, null until set.
     */
    private Handler mFtpOperationsHandler = null;
    private DataOperatorThread mDataOperations = null;
    /**
     * Turns the level and scale extras into a percentage and, below 20 while not charging or full,
     * passes a menu item to onOptionsItemSelected.
     */
    final BroadcastReceiver BatteryLevelReceiver = new WakefulBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent receiver) {
            int level, scale;
            float batteryPct = 0;

            level = mBatteryStatus.getIntExtra("level",
                    -1);
            scale = mBatteryStatus.getIntExtra("scale",
                    -1);
            int status = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                    -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // Float division before scaling: level 15, scale 100 gives 15.0 and triggers; missing
            // extras give -1 / -1 * 100 = 100, which does not.
            batteryPct = (float) level / scale * 100.0F;
            // Check if AND is under Minimum Level; Only when not charging
            if ((batteryPct < 20) && !isCharging) {
                try {
                    Timber.e(":BATTERY LEVEL is under MIN LEVEL: " + level + "%");
                    // Errors such as a null menu are caught and logged, so a low battery reading
                    // never breaks the broadcast.
                    MenuItem mItem = mMenu.getItem(android.R.id.home);
                    onOptionsItemSelected(mItem);

                } catch (Exception x) {
                    Timber.d(x, ":BatteryLevelReceiver: ERROR: ");
                }

            }

        }
    };
    /**
     * Handler for the data operator thread, null until set.
     */
    private Handler mDataOperationsHandler = null;

}
