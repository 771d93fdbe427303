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
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;
import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;
import java.io.ByteArrayOutputStream;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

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

	/**
	 * Passed unchanged, with the device map, to mBluetoothLeService.connect when the connect item
	 * is chosen; the same applies to mBleFailTime below.
	 */
	private static long mBleLostTime = 60666L;
    /**
     * Milliseconds; onStart sets it to the preference in seconds times 1000 plus 333, so "120"
     * gives 120333.
     */
    private static long mBleFailTime = 120333L;
    /**
     * Passed to readRemoteRssi on each RSSI tick; RssiReceiver sets it back to RSSI_TIME_MEDIUM
     * (4000) and mRssiTimeLong back to RSSI_TIME_LONG (10000).
     */
    private static long mRssiTime = RSSI_TIME_MEDIUM;
    private static long mRssiTimeLong = RSSI_TIME_LONG;

	/**
	 * Read once when the class loads; the GATT_CONNECTED branch compares it case-insensitively to
	 * pick devices that get service discovery started directly.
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
    /**
     * Gates all graph interaction: when false, graph button and graph area are hidden and the lock
     * checkboxes' listener returns at once.
     */
    private static boolean mMultitouch=true;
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
	/**
	 * The last inflated menu; the menu handlers and the delete dialog call findItem on it without
	 * a null check.
	 */
	private static Menu mMenu = null;
    private static Handler mBaseChecker = null;
    /**
     * Taken over from DeviceScanActivity in onCreate.
     */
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
	 * Optional names for status bits, looked up under keys such as "GT-XL2-QA1". When null or
	 * empty, the four type 8 status bytes display as plain numbers. Otherwise each present key
	 * turns its byte into a '+'-joined list of bit names. The field is static, so every instance
	 * shares it.
	 */
	private static HashMap<String,GammaT_ITDT_Entry> mITDTMap = null;
    private static ContentResolver mContentResolver = null;

	/**
	 * Static context through which onDestroy unregisters the pairing receiver; being static, it is
	 * shared by every instance of this activity.
	 */
	public static Context mContext = null;

	/**
	 * Source of the "prefDetails" flag, which onCreateOptionsMenu reads as long as the user has
	 * not toggled details from the menu.
	 */
	public static SharedPreferences sharedPreferences = null;

	/**
	 * Shared across instances; while it is null the services-discovered branch skips saving the
	 * last device and time.
	 */
	public static InfoPreferenceHandler dataPrefHandler = null;
    private static volatile boolean mShowDetails = false;
    private static volatile boolean mShowDetailsChangedManually = false;
	/**
	 * Index into each device's series array choosing which of the five series a newly built row
	 * graphs; static and volatile, so one value is shared by every row and every thread that reads
	 * it.
	 */
	private static volatile int mActiveSeries=0;
    /**
     * Static, so the battery, low, okay and power actions added in onCreate stay on this one
     * filter object.
     */
    private static final IntentFilter batteryStateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Holds the sticky battery intent that registerReceiver returns right away for
     * ACTION_BATTERY_CHANGED.
     */
    private static Intent mBatteryStatus = null;
    /**
     * Filled in onCreate from string resources in the order mean, dose, temperature, pressure,
     * humidity.
     */
    public static final String[] SeriesTitles = new String[5];

    public final static int SERIES_PRESSURE = 3;
    public final static int SERIES_HUMIDITY = 4;
    public static final String EXTRAS_DEVICE_LIST = "DEVICE_LIST";
    public static final String EXTRAS_ITDT_MAP = "ITDT_MAP";
    public static final int BLE_TIME = 888;




	/**
	 * Prefix the header choice falls back to for a type byte other than 40 or 8; its PT and IT
	 * attributes are literal question marks. Every line of the record ends in CR LF.
	 */
	public static final String DEFAULT_UPF_HEADER = new StringBuffer("<PROTOCOLS>")
															.append("\r\n")
															.append("<PROTOCOL PT='?' IT='???'>")
															.append("\r\n")
															.toString();
	
	/**
	 * Prefix for device type 40: opens PROTOCOLS and one PROTOCOL element whose IT attribute
	 * matches that type byte; the MI and MDATA elements follow in the builder.
	 */
	public static final String ALPHA_E_HEADER = new StringBuffer("<PROTOCOLS>")
															.append("\r\n")
															.append("<PROTOCOL PT='3' IT='40'>")
															.append("\r\n")
															.toString();

	/**
	 * Same prefix for device type 8, differing only in IT='8'.
	 */
	public static final String GAMMA_T_HEADER = new StringBuffer("<PROTOCOLS>")
															.append("\r\n")
															.append("<PROTOCOL PT='3' IT='8'>")
															.append("\r\n")
															.toString();

	/**
	 * Closes, innermost first, the MDATA element the builder opens and the PROTOCOL and PROTOCOLS
	 * elements of each prefix, so the record's tags balance.
	 */
	public static final String COMMON_BLE_DEVICE_TRAILER  = new StringBuffer("</MDATA>")
    														.append("\r\n")
    														.append("</PROTOCOL>")
    														.append("\r\n")
    														.append("</PROTOCOLS>")
    														.append("\r\n")
    														.toString();
    private static final String TAG = DeviceControlActivity.class
            .getSimpleName();
    /**
     * Uses US locale so the decimal separator stays a dot whatever the device locale is; onCreate
     * sets it to one or two fraction digits and at least one integer digit.
     */
    private static final NumberFormat mNumberFormat = NumberFormat.getNumberInstance(Locale.US);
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
	
	/**
	 * Static, so the one-second throttle in updateDeviceData is shared by every instance of this
	 * activity; volatile so each thread sees the latest timestamp.
	 */
	private static volatile long lastUpdate = 0;
    private ProgressDialog progress;
    /**
     * Receiver for Bluetooth pairing requests; null until assigned.
     */
    public BluetoothPairingBroadcastReceiver mPairingRequestRecevier = null;
    PowerManager mPowermanager = null;
    /**
     * Partial lock acquired in onCreate with no timeout, so the CPU stays on while the screen is
     * off until the lock is released.
     */
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Same action string that runnableRssiStop broadcasts.
     */
    IntentFilter rssiFilter = new IntentFilter(
            BluetoothLeService.ACTION_RSSI_STOP);
    private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Used in the disconnect branch to mark a device lost in the list and refresh the view.
	 */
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

	/**
	 * Together with isVisible, gates every toast in ShowDialog except the default case.
	 */
	private boolean mScreenOn = true;
	
	/**
	 * Chooses display units: true gives SI texts and view mode "SI", false converts several values
	 * and sets "US". As traced below, some conversions also change the UPF value or the data
	 * point.
	 */
	private boolean siUnits = true;
    private boolean isVisible = true;
    /**
     * The bind and register flags keep onStart, which runs again after each onStop, from binding
     * or registering a second time.
     */
    private boolean boundToBluetoothLeService = false;

    private boolean boundToFtpService = false;

	/**
	 * These flags make sure each receiver is unregistered at most once; Android's
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private boolean bluetoothLeReceiverRegistered = false;
    private boolean ftpReceiverRegistered = false;
    private boolean mGlobalReconnect = false;

	/**
	 * mFtpAvailable and mNetworkAvailable together pick the FTP menu icon; the send icons need
	 * both to be true.
	 */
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
                if (FtpService.ACTION_FTP_CONNECTED.equals(action)) {
                    if (boundToFtpService) {
                        mFtpState = FtpService.getFtpState();
                        if (mFtpState != null) {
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
	
	/**
	 * When null, FtpOperatorThread posts no messages and ignores code 3.
	 * DataOperatorThread.doExtendedActions also requires it.
	 */
	private FtpService mFtpConnectionService = null;
    /**
     * Handles the connection to the FTP Service
     */
    private final ServiceConnection mFtpServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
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
                mFtpState = FtpService.getFtpState();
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
    /**
     * Default root, replaced in onCreate by the checked storage preference.
     */
    private String mStorageDevice = "/storage/emulated/0";

    /**
     * Maps a trimmed device address to that device's folder path, used for the .nomedia file and
     * the rescan after each write.
     */
    private Hashtable<String, String> myFolderTable = new Hashtable<String, String>();
	
	/**
	 * Overwritten on each decoded record with header byte 1; the type 40 branch compares it with 1
	 * and 2.
	 */
	private int protocol_ID = 0 ;

	/**
	 * When null, DataOperatorThread.doActions posts nothing.
	 */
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
	 * Keyed by the GATT address string from the intent extra; an address with no entry ends
	 * processing with a log line.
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
                            BluetoothLeService.ACTION_RSSI_STOP);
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

            level = receiver.getIntExtra(BatteryManager.EXTRA_LEVEL,
                    -1);
            scale = receiver.getIntExtra(BatteryManager.EXTRA_SCALE,
                    -1);
            int status = receiver.getIntExtra(BatteryManager.EXTRA_STATUS,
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
                    MenuItem mItem = mMenu.findItem(android.R.id.home);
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

	/**
	 * Posted 666 ms after services are discovered for names with the second prefix; the service's
	 * reply arrives later as the CBC key broadcast handled in the receiver.
	 */
	private class CBCReaderRunner implements Runnable {
		private String mAddress = "";

		public CBCReaderRunner(String address) {
			this.mAddress = address;
		}

		public void run() {
			// Any exception is caught and logged at debug level, so a failed delayed call never
			// reaches the Handler's looper.
			try {
				if (mBluetoothLeService != null) {
					mBluetoothLeService.readDeviceCBCKey(mAddress);
				}
			} catch (Exception x) {
				Timber.d(x, ":CBSRaaderRunner: Unexpected Error : ");
			}
		}
	}

	/**
	 * Posted 1111 ms after service discovery for the first name prefix, and 1111 ms after a speed
	 * write when data reading is requested.
	 */
	private class DataReaderRunner implements Runnable {
		private String mAddress = "";

		public DataReaderRunner(String address) {
			this.mAddress = address;
		}

		public void run() {
			try {
				if (mBluetoothLeService != null) {
					// A null second argument is passed as it stands; what the service reads with
					// it is decided there.
					mBluetoothLeService.readCharacteristic(mAddress, null);
				}
			} catch (Exception x) {
				Timber.d(x, ":DataReaderRunner: Unexpected Error : ");
			}
		}
	}

	/**
	 * Starts service discovery for one address; the GATT_CONNECTED branch posts it 777 ms later
	 * only on the checked manufacturer or Android N and above.
	 */
	public class ServiceDiscoveryRunner implements Runnable {
		private String mAddress = "";

		public ServiceDiscoveryRunner(String address) {
			this.mAddress = address;
		}

		public void run() {
			try {
				if (mBluetoothLeService != null) {
					mBluetoothLeService.startServiceDiscovery(mAddress);
					Timber.d(":Discover Services : %s ", mAddress);
				}
			} catch (Exception x) {
				Timber.d(x, ":ServiceDiscoveryRunner: Unexpected Error : ");
			}
		}
	}

	/**
	 * Writes a speed byte to the device; the receiver uses 0x02 after bonding and 0x00 to switch
	 * to slow after a type-8 packet.
	 */
	private class SpeedWriterRunner implements Runnable {
		private String mAddress = "";
		private byte mSpeed = 0x02;
		/**
		 * When true, a data read is chained after the write, so the first read follows the speed
		 * change by 1111 ms.
		 */
		private boolean mData = false;

		public SpeedWriterRunner(String address, byte speed, boolean data) {
			this.mSpeed = speed;
			this.mAddress = address;
			this.mData = data;
		}

		public void run() {
			if (mBluetoothLeService != null) {
				try {
					mBluetoothLeService.writeSpeedToCommand(mAddress, mSpeed);
					Timber.d(":Set Device Speed : %s : %d ", mAddress,
							Byte.valueOf(mSpeed));
					if (mData) {
						DataReaderRunner runner = new DataReaderRunner(mAddress);
						// The no-argument Handler binds to the looper of the thread running this
						// runner, which is the looper the outer Handler posted to.
						new Handler().postDelayed(runner, READ_DATA_DELAY);
					}
				} catch (Exception x) {
					Timber.d(x, ":SpeedWriterRunner: Unexpected Error : ");
				}
			}
		}
	}

	/*
	 * Handles the GATT, bonding and data broadcasts for the known devices.
	 */
	final BroadcastReceiver mGattUpdateReceiver = new WakefulBroadcastReceiver() {
		// Kept on the receiver and reassigned each time services are discovered before the last
		// device is saved.
		private SharedPreferences.Editor editor;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The map is checked before anything else, so no broadcast is handled until at least
			// one device is known.
			if (mDeviceDataList == null || mDeviceDataList.size() == 0) {
				return;
			}
			final String action = intent.getAction();
			// Every action reads the device address from the same extra.
			String mAddress = intent
					.getStringExtra(BluetoothLeService.EXTRA_GATT_ADDRESS);
			if (mAddress == null) {
				// A missing address is replaced by a fixed placeholder so the map lookup below
				// always gets a non-null key.
				mAddress = "00:00:00:00";
			}
			// UPDATE_DATA and REFRESH_DATA are handled before the device lookup, so they do not
			// depend on the address being in the map.
			if (action.equals(BluetoothLeService.ACTION_UPDATE_DATA)) {
				sendDataToUI(mAddress);
				return;
			} else if (action.equals(BluetoothLeService.ACTION_REFRESH_DATA)) {
				updateDeviceData();
				return;
			}
			final DeviceDataBLE device = mDeviceDataList.get(mAddress);
			// Broadcasts for addresses not in the map are ignored.
			if (device == null) {
				return;
			}
			String mName = device.getName().trim();
			try {
				// One timestamp is taken per broadcast and stored as the device's last traffic
				// time by the branches that record activity.
				Date mDate = new Date();
				long mTime = mDate.getTime();
				DeviceDataBLE.sDateFormat.format(mDate);
				if (action
						.equals(BluetoothLeService.ACTION_GT_CBC_KEY_AVAILABLE)) {
					device.setLastTraffic(mTime);
					// A bonded device keeps its traffic time updated but skips key derivation and
					// the speed reset below.
					if (device.isBonded()) {
						return;
					}
					byte[] cbckey = intent
							.getByteArrayExtra(BluetoothLeService.EXTRA_DEVICE_CBC_KEY);
					// The key bytes are reversed before encryption and the resulting bonding key
					// is reversed again before it is written.
					ArrayUtils.reverse(cbckey);
					Timber.d(":BLE CBC Key received: %s : %s", mAddress, mName);
					// The PIN is padded with 16 zeros and cut to 8 characters: a PIN of 1234
					// becomes 12340000, and a PIN longer than 8 characters is truncated.
					StringBuilder pin = new StringBuilder(device.getPin());
					pin.append("0000000000000000");
					String pinKey = pin.substring(0, 8);
					Timber.d(":Bonding with DeviceKey : %s : %s", mAddress,
							mName);
					byte[] secret = BluetoothLeService.EncryptAES128CBC(
							cbckey, pinKey);
					int length = secret.length;
					// The encrypted result must be IV plus one 16-byte block; with a 16-byte IV it
					// must be 32 bytes and the key is bytes 16 to 31. Any other length writes no
					// key, but the speed reset below is still scheduled.
					if (length == BluetoothLeService.IV.length + 16) {
						byte[] bondingkey = Arrays.copyOfRange(secret,
								BluetoothLeService.IV.length,
								BluetoothLeService.IV.length + 16);
						ArrayUtils.reverse(bondingkey);
						mBluetoothLeService.writeBondingKeyToCommand(mAddress,
								bondingkey);
						Timber.d(":Bonding now with encrypted Key : %s : %s",
								mAddress, mName);
					}

					// Do a delayed reset to FAST speed for GT-X L2 product
					SpeedWriterRunner speedrunner = new SpeedWriterRunner(
							mAddress, BluetoothLeService.GAMMA_TRACER_XL2_SPPFASTMODE, true);
					// The fast-speed write runs 777 ms later and chains a data read 1111 ms after
					// that, so the first read comes about 1888 ms after the key arrives.
					new Handler().postDelayed(speedrunner, WRITE_SPEED_DELAY);

				} else if (action
						.equals(BluetoothLeService.ACTION_GT_BONDING_KEY_AVAILABLE)) {
					// Both this action and the bonding error only log; no device state changes.
					Timber.e(
							":Bonding Key : available : should NOT be received on regular base! : %s : %s",
							mAddress, mName);
				} else if (action
						.equals(BluetoothLeService.ACTION_BONDING_ERROR)) {
					Timber.e(
							":Bonding Key : available : should NOT be received on regular base! : %s : %s",
							mAddress, mName);
				} else if (BluetoothLeService.ACTION_RSSI_AVAILABLE
						.equals(action)) {
					// An RSSI update only asks for a refresh; the device flags are not touched.
					updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
					return;
				} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
						.equals(action)
						|| BluetoothLeService.ACTION_GATT_LOST.equals(action)
						|| BluetoothLeService.ACTION_GATT_133.equals(action)) {
					// All connection, packet and bonding state is cleared first; connecting is set
					// false here and true at the end, so the device ends up flagged as connecting.
					device.setConnecting(false);
					device.setReconnecting(false);
					device.setConnected(false);
					device.setGatt(false);
					device.setReceivingData(false);
					device.setLastCycle(0);
					device.setLastTraffic(0);
					device.setPacketStart(0);
					device.setReadingPacket(false);
					device.setExtraDataB(null);
					device.setExtraDataA(null);
					device.setHeader(null);
					device.setBonded(false);
					device.setEncrypted(false);
					device.setConnecting(true);
					Timber.d(":GATT Error: %s: %s", action,
							mName != null ? mName : "N/A");
					invalidateOptionsMenu();
					// The disconnect counter is incremented before the check, so the first
					// disconnect is counted as 1.
					device.addLastDisconnectErrorCount();
					// With reconnect enabled the device always stays in the cycle: up to 20 errors
					// it is kept as is, and on the 21st error both following branches reset the
					// counter to 0, whatever the action.
					if (device.getLastDisconnectErrorCount() <= MAX_ERRORS_TO_BLE_LOST
							&& device.isReconnect()) {
						Timber.d(":GATT Error: %s : RECONNECTING : %s", action,
								mName != null ? mName : "N/A");
						device.setLastTraffic(0);
						device.setLost(false);
					} else if (device.isReconnect()
							&& !BluetoothLeService.ACTION_GATT_133
									.equals(action)) {
						Timber.d(
								":GATT Error: %s : MAX_BLE_LOST Errors: %d : %s : ReConnecting!",
								action, device.getLastDisconnectErrorCount(),
								mName != null ? mName : "N/A");
						device.setLastDisconnectErrorCount(0);
						device.setLastTraffic(0);
						device.setLost(false);
					} else if (device.isReconnect()
							&& BluetoothLeService.ACTION_GATT_133.equals(action)) {
						Timber.d(
								":GATT Error: %s : MAX_BLE_LOST Errors: %d : %s : ReConnecting!",
								action, device.getLastDisconnectErrorCount(),
								mName != null ? mName : "N/A");
						device.setLastDisconnectErrorCount(0);
						device.setLastTraffic(0);
						device.setLost(false);
					} else {
						// Reached only when reconnect is off: the GATT is closed, then the device
						// is either marked lost in the list or the user is notified and the
						// activity is left.
						mBluetoothLeService.close(mAddress);
						if (mBluetoothLeService.isActive()) {
							int i = mBleDeviceListAdapter.getItemIndex(device);
							if (i >= 0) {
								DeviceDataBLE deviceData = mBleDeviceListAdapter
										.getDevice(i);
								deviceData.setLost(true);
								mBleDeviceListAdapter.notifyDataSetChanged();
								Timber.e(
										":GATT Error : %s : removed device from reconnection cycle : %s",
										action,
										mName != null ? mName : "N/A");
							}
						} else {
							if (BluetoothLeService.ACTION_GATT_133.equals(action)) {
								Timber.e(
										":GATT Error : %s : leave Activity : %s",
										action,
										mName != null ? mName : "N/A");
								// ERROR_133 is used for the GATT_133 action and DISCONNECTED for the
								// other two disconnect actions.
								notifyUser(ERROR_133, mName);
								leaveActivity();
							} else {
								Timber.e(
										":GATT Error : %s : leave Activity : %s",
										action,
										mName != null ? mName : "N/A");
								notifyUser(DISCONNECTED, mName);
								leaveActivity();
							}
						}
					}
					// The refresh request is sent in every sub-branch above, including after
					// leaveActivity has been called.
					updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
				} else if (action
						.equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
					device.setLastTraffic(mTime);
					Timber.d(":GATT Connected: %s : %s", mName, mAddress);
					device.setConnecting(false);
					device.setConnected(true);
					updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
					// On other devices below Android N this branch neither marks the link
					// encrypted nor starts service discovery.
					if (mManufacturer.equalsIgnoreCase("samsung")
							|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// Samsung devices and Android N or later: no pairing
						// request is expected, so treat the link as paired
						device.setEncrypted(true);
						Timber.d(
								":No PairingRequestRecevier active at %s devices : set to be 'paired' for : %s",
								mManufacturer, mName);
						ServiceDiscoveryRunner servicerunner = new ServiceDiscoveryRunner(
								mAddress);
						new Handler().postDelayed(servicerunner, SERVICE_DELAY);
					}
					// Returning here keeps GATT_CONNECTED out of the second action chain below.
					return;
				}
				if (action
						.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
					device.setLastTraffic(mTime);
					device.setConnecting(false);
					device.setConnected(true);
					device.setGatt(true);
					// The service list is read from this address's GATT object and stored on the
					// device for the refreshed view.
					device.setBleServices(mBluetoothLeService
							.getSupportedGattServices(mBluetoothLeService
									.getBluetoothLeGatt(mAddress)));
					updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
					// The follow-up depends on the name prefix: the first prefix starts reading
					// data after 1111 ms, the second starts the CBC key exchange after 666 ms, and
					// any other name gets neither.
					if (mName.startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX)) {
						DataReaderRunner runner = new DataReaderRunner(mAddress);
						new Handler().postDelayed(runner, READ_DATA_DELAY);
					} else if (mName.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) {
						CBCReaderRunner cbcrunner = new CBCReaderRunner(mAddress);
						new Handler().postDelayed(cbcrunner, READ_CBC_DELAY);
					}
					Timber.d(":Services discovered: " + mName);
					Timber.i("BLE Device connected (discovered): %s : %s",
							mName, mAddress);
					if (dataPrefHandler != null) {
						editor = dataPrefHandler.getEditor();
						editor.putString("prefLastAlphaETime", new Date()
								.toGMTString());
						editor.putString("prefLastAlphaEDevice", new StringBuilder(
								mName).append(" :: ").append(mAddress)
								.toString());
						// commit writes the last connected device and time synchronously before
						// the menu is rebuilt.
						editor.commit();
					}
					invalidateOptionsMenu();
				} else if (action
						.equals(BluetoothLeService.ACTION_GATT_SERVICES_NOT_DISCOVERED)) {
					// The device is disconnected and flagged as reconnecting, with services,
					// bonding and packet state cleared.
					mBluetoothLeService.disconnect(mAddress);
					device.setConnecting(false);
					device.setReconnecting(true);
					device.setGatt(false);
					device.setBleServices(null);
					device.setBonded(false);
					device.setEncrypted(false);
					device.setPacketStart(0);
					device.setReadingPacket(false);
					device.setExtraDataB(null);
					device.setExtraDataA(null);
					device.setHeader(null);
					updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
					Timber.d(":No Services discovered: %s , disconnect", mName);
					// Unlike the other notifications, this one passes the address instead of the
					// name.
					notifyUser(GATT_ERROR, mAddress);
					return;
				} else if (BluetoothLeService.ACTION_DATA_ERROR.equals(action)) {
					// A data error always drops any partially assembled packet before the error
					// count is checked.
					device.setPacketStart(0);
					device.setReadingPacket(false);
					device.setExtraDataB(null);
					device.setExtraDataA(null);
					device.setHeader(null);
					intent.getByteArrayExtra(BluetoothLeService.EXTRA_HEADER);
					device.addLastErrorCount();
					int errorCount = device.getLastErrorCount();
					// Counts 1 to 19 only refresh the traffic time; the 20th error reaches the
					// threshold.
					if (errorCount >= mMaxSeriousErrorCount) {
						// When reconnection is allowed only the traffic time is zeroed; otherwise
						// all state is cleared, the user is notified with code 2 and the activity
						// is left.
						if(device.isReconnectionAllowed()) {
							device.setLastTraffic(0);
						} else {
							device.setConnecting(false);
							device.setReconnecting(false);
							device.setConnected(false);
							device.setGatt(false);
							device.setReceivingData(false);
							device.setLastCycle(0);
							device.setLastTraffic(0);
							device.setPacketStart(0);
							device.setReadingPacket(false);
							device.setExtraDataB(null);
							device.setExtraDataA(null);
							device.setHeader(null);
							device.setBonded(false);
							device.setEncrypted(false);
							device.setConnecting(true);
							updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
							Timber.d(":GATT Disconnected: DataErrors occured : %d : %s",errorCount,
									mName != null ? mName : "N/A");
							invalidateOptionsMenu();
							notifyUser(DISCONNECTED, mName);
							leaveActivity();
						}
					} else {
						device.setLastTraffic(mTime);
					}
					// The error is logged at error level in every case, after the branch above has
					// run.
					Timber.e(
							":ExtraDataError: %s , serious characteristic error : counter : %d",
							mName, errorCount);
					return;
				} else if (BluetoothLeService.ACTION_GT_STATE_AVAILABLE
						.equals(action)) {
					if (intent
							.hasExtra(BluetoothLeService.EXTRA_DEVICE_STATE)) {
						device.setLastTraffic(mTime);
						if (mName.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) {
							byte[] value = intent
									.getByteArrayExtra(BluetoothLeService.EXTRA_DEVICE_STATE);
							device.setLastState(value);
							// A 4-byte state stores byte 0 as the speed;
							// any other length stores 0xFF, which the DATA_A branch treats as
							// unknown speed.
							if (value != null && value.length == 4) {
								device.setFastMode(value[0]);
							} else {
								device.setFastMode((byte) 0xFF);
							}
							// Bit 0 of byte 2 is the bonded flag and bit 1 the encrypted flag:
							// 0x03 sets both, 0x02 only encrypted. A missing or shorter state
							// leaves both flags as they are.
							if (value != null && value.length > 2) {
								device.setBonded((value[2] & 0x01) == 1);
								device.setEncrypted((value[2] & 0x02) == 2);
							}
							Timber.d(
									":ExtraDeviceState: %s : speed = %#x : bonded = %s : encrypted = %s",
									mName, Byte.valueOf(device.getFastMode()),
									(device.isBonded() ? "true" : "false"),
									(device.isEncrypted() ? "true" : "false"));
						}
						// The incoming intent variable is reused for the refresh request; this
						// only happens when the state extra is present.
						intent = new Intent(BluetoothLeService.ACTION_REFRESH_DATA);
						updateDeviceDataService(intent);
					}
					return;
				} else if (BluetoothLeService.ACTION_STATUS_ERROR.equals(action)) {
					if (intent
							.hasExtra(BluetoothLeService.EXTRA_DEVICE_STATE)) {
						// A status error marks the speed unknown and turns the speed switch off;
						// the user is notified even without the state extra.
						device.setFastMode((byte) 0xFF);
						device.setSpeedSwitch(false);
						Timber.e(
								":ExtraDeviceState: status error : %s : speed = %#x : bonded = %s",
								mName, Integer.valueOf(device.getFastMode()),
								(device.isBonded() ? "true" : "false"));
					}
					notifyUser(GATT_ERROR, mAddress);
				} else if (BluetoothLeService.ACTION_DATA_AVAILABLE
						.equals(action)) {
					device.setLastTraffic(mTime);
					// A packet is built from three broadcasts in order: header, then DATA_B, then
					// DATA_A; each one carries only one of these extras.
					if (intent.hasExtra(BluetoothLeService.EXTRA_HEADER)) {
						// A header is taken only when no packet is in progress; its first byte is
						// stored as the packet type tested after DATA_A.
						if (device.isEmptyDevice()) {
							device.setReceivingData(true);
							byte[] header = intent
									.getByteArrayExtra(BluetoothLeService.EXTRA_HEADER);
							device.setHeader(header);

							Timber.d(
									":ExtraHeader: %s : %s , got data and just wait for additional data packet(s)",
									mName, mAddress);

							device.setITid(header[0]);

						} else if (device.isWorkingDevice()) {
							Timber.e(
									":ExtraHeader: %s , Charateristic changes early and forces collision with read!",
									mName);
						} else if (device.hasFoundHeader()) {
							Timber.e(
									":ExtraHeader: %s , out of sync: ExtraData not received! Charateristic changes may arrive too fast!",
									mName);
							// A second header after one was already found drops the old header, so
							// the following parts cannot be combined with it.
							device.setHeader(null);
						}
					} else if (intent
							.hasExtra(BluetoothLeService.EXTRA_DATA_B)) {
						byte[] scanRecord = intent
								.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_B);
						// DATA_B without a stored header resets all packet state and waits for a
						// new header; an empty part returns without storing anything.
						if (device.hasFoundHeader()) {
							if (scanRecord != null && scanRecord.length > 0) {
								device.setExtraDataB(scanRecord);
							} else {
								Timber.e(
										":ExtraHeader: received invalid/empty scan record from device: %s",
										mName);
								return;
							}
						} else {
							device.setPacketStart(0);
							device.setReadingPacket(false);
							device.setExtraDataB(null);
							device.setExtraDataA(null);
							device.setHeader(null);
							Timber.e(
									":ExtraDataB: %s , out of sync: reSync (header packet lost)!",
									mName);
							return;
						}
						Timber.d(
								":ExtraDataB: %s , got data and just wait for additional data packet(s)",
								mName);
					} else if (intent
							.hasExtra(BluetoothLeService.EXTRA_DATA_A)) {
						byte[] scanRecord = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_A);
						mAlphaEDataCount++;
						// DATA_A follows the same rules as DATA_B: a missing header forces a
						// resync and an empty part is dropped.
						if (device.hasFoundHeader()) {
							if (scanRecord != null && scanRecord.length > 0) {
								device.setExtraDataA(scanRecord);
							} else {
								Timber.e(":ExtraHeaderA: received invalid/empty scan record from device: %s", mName);
								return;
							}
						} else {
							device.setPacketStart(0);
							device.setReadingPacket(false);
							device.setExtraDataB(null);
							device.setExtraDataA(null);
							device.setHeader(null);
							Timber.e(":ExtraDataA: %s , out of sync: reSync (header packet lost)!",mName);
							return;
						}
						Timber.d(":ExtraDataA: %s , send data to UI and file/ftp",
								mName);
						// The completed packet is handed on as UPDATE_DATA with the address, the
						// action this receiver routes to sendDataToUI at its top.
						Intent intent1 = new Intent(
								BluetoothLeService.ACTION_UPDATE_DATA);
						intent1.putExtra(
								BluetoothLeService.EXTRA_GATT_ADDRESS, mAddress);
						updateDeviceDataService(intent1);
						// After a type-8 packet the speed is checked against the last stored
						// state.
						if(device.getITid() == BluetoothLeService.GAMMA_TRACER_XL2_CODE){
							byte[] value = device.getLastState();
							// Bytes are signed, so 0xFF is -1 and needs its own test: a state of
							// 0x02 or 0xFF schedules a switch to slow after 777 ms without a
							// follow-up read, while 0x00 or a negative value reads the state
							// again.
							if(value[0] > 0 || value[0] == (byte)0xFF){
								// Do a delayed switch to SLOW speed
								SpeedWriterRunner speedrunner = new SpeedWriterRunner(mAddress, BluetoothLeService.GAMMA_TRACER_XL2_SLOWMODE, false);
								new Handler().postDelayed(speedrunner, WRITE_SPEED_DELAY);
								Timber.d(":ExtraHeaderA: set speed to SLOW: %s" , mName);
							} else {
								mBluetoothLeService.readDeviceState(mAddress);
							}
						}
					} else {
						// Reached when a DATA_AVAILABLE broadcast carries none of the three packet
						// extras.
						Timber.e(
								":Data Available Broadcast: received invalid intent content for Device: %s",
								mName);
					}
				}
			} catch (Exception x) {
				// An exception stops handling of this broadcast at the failing step, and steps
				// already applied to the device are kept.
				Timber.d(
						x,
						":mGattUpdateReceiver:Handle Intent: Unexpected Error : ");
			}
		}
	};

    /**
     * Only the FTP connected action; onStart registers this with mFtpUpdateReceiver.
     */
    private static IntentFilter makeFtpUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FtpService.ACTION_FTP_CONNECTED);
        return intentFilter;
    }

    /**
     * Every GATT, data, key, bonding and error action that mGattUpdateReceiver handles, plus the
     * system ACTION_UUID; a new filter is built on each call.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_LOST);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_133);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_NOT_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_ERROR);
        intentFilter.addAction(BluetoothLeService.ACTION_RSSI_AVAILABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction(BluetoothLeService.ACTION_REFRESH_DATA);
        intentFilter.addAction(BluetoothLeService.ACTION_UPDATE_DATA);
        intentFilter.addAction(BluetoothLeService.ACTION_GT_STATE_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GT_CBC_KEY_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_CBC_ERROR);
        intentFilter.addAction(BluetoothLeService.ACTION_GT_BONDING_KEY_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_BONDING_ERROR);
        intentFilter.addAction(BluetoothLeService.ACTION_STATUS_ERROR);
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
            return new GPS(0, 0, 0d, true, 0, 0, 0d, true);

        long valL = comprGPS;
        // Latitude layout: degrees in bits 47 to 54, minutes in bits 41 to 46, a 9-bit fraction in
        // bits 32 to 40, and the N/S flag in bit 55.
        int la1 = (int) ((valL >> 47) & 0xFF);
        int la2 = (int) ((valL >> 41) & 0x3F);
        // Scales the 9-bit fraction from 0..511 to 0..599.94, then rounds it and divides by ten.
        // For example, 256 gives 300.56, which rounds to 301 and yields 30.1; 511 yields 60.0.
        double d = ((valL >> 32) & 0x1FF) * 9999d / 511d / 10000d * 60d * 10d;
        double la3;
        boolean LatN;
        int ln1;
        int ln2;
        double ln3;
        boolean LngE;

        try {
            la3 = Math.round(d) / 10d;

            // A cleared bit 55 means north; a cleared bit 31 means east.
            LatN = ((valL >> 55) & 0x01) == 0;
            // Longitude uses the same layout lower down: degrees in bits 23 to 30, minutes in bits
            // 17 to 22 and the fraction in bits 8 to 16, with the same scaling.
            ln1 = (int) ((valL >> 23) & 0xFF);
            ln2 = (int) ((valL >> 17) & 0x3F);
            double ln31 = (valL >> 8) & 0x1FF;
            ln3 = Math.round(9999d * ln31 / 511d / 10000d * 60d * 10d) / 10d;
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

        GPS gps = new GPS(la1, la2, la3, LatN, ln1, ln2, ln3, LngE);
        // The lowest byte times 25, so from 0 to 6375 m; for example, 40 gives 1000 m.
        gps.h = (valL & 0xFF) * 25d;

        return gps;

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
            bar.setSubtitle(BuildConfig.VERSION_NAME + (BuildConfig.DEBUG ? " : debug" : ""));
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

        SeriesTitles[SERIES_RNMEAN] = getString(R.string.menu_rn_mean);
        SeriesTitles[SERIES_DOSE] = getString(R.string.menu_dose);
        SeriesTitles[SERIES_TEMP] = getString(R.string.menu_temperature);
        SeriesTitles[SERIES_PRESSURE] = getString(R.string.menu_pressure);
        SeriesTitles[SERIES_HUMIDITY] = getString(R.string.menu_humidity);

        mNumberFormat.setMinimumFractionDigits(1);
        mNumberFormat.setMaximumFractionDigits(2);
        mNumberFormat.setMinimumIntegerDigits(1);

        // Resets the temperature limits to their defaults; onStart then overwrites them from
        // preferences.
        mTmin = Tmin;
        mTmax = Tmax;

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
        mDeviceDataList = (HashMap<String, DeviceDataBLE>) intent.getSerializableExtra(EXTRAS_DEVICE_LIST);
        mITDTMap = (HashMap<String, GammaT_ITDT_Entry>) intent.getSerializableExtra(EXTRAS_ITDT_MAP);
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
            File storageDir = getLogStorageDir(DEVICE_HOME, name);
            if (storageDir != null) {
                myFolderTable.put(address, storageDir.getPath());
            }
        }
        clearUI();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setSubtitle(BuildConfig.VERSION_NAME + (BuildConfig.DEBUG ? " : debug" : ""));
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
            mActiveSeries = SERIES_RNMEAN;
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
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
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
            // A saved preference is in seconds, with no offset added; without one RECONNECT_TIME stays.
            mBleReconnectCheckTimeout = sharedPreferences.contains("prefReconnectTimeout") ? Integer.valueOf((sharedPreferences.getString("prefReconnectTimeout", "15"))) * 1000 : RECONNECT_TIME;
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
            rssiHandler.postDelayed(runnableRssi, RSSI_TIME);

            toastHandler = new Handler();
            toastHandler.postDelayed(runnableToaster, TOAST_TIME);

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
                        updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
                    }
                }
            }, 666L);

            mMaxSeriousErrorCount = MAX_ERRORS_TO_BLE_LOST;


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

	@Override
	protected void onPause() {
		// Clearing isVisible keeps the foreground-only toasts in ShowDialog from appearing while
		// another screen covers this one.
		super.onPause();
		Timber.d(":We are in pause");
		isVisible = false;
		Timber.d(":We leave pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return to the foreground, the data counter restarts at zero and the device data is
		// refreshed; a failure is only logged, so the resume still completes.
		mAlphaEDataCount = 0;
		Timber.d(":We are in resume");
		isVisible = true;
		try {
			updateDeviceData();
		}
		catch (Exception x) {
			Timber.d(x, ":onResume: Unexpected Error while updating Deveice data: ");
		}
		Timber.d(":We leave resume");
	}


	// unregisters and destroys everything
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Timber.d(":We are in destroy");
		// Cleanup runs in a fixed order within one try block, so the first exception skips every
		// later step, including the worker shutdown and the wake lock release.
		try {
			mContext.unregisterReceiver(mPairingRequestRecevier);
			unregisterReceiver(RssiReceiver);
			unregisterReceiver(BatteryLevelReceiver);
			localDestroy();
			if (bluetoothLeReceiverRegistered) {
				unregisterReceiver(mGattUpdateReceiver);
				bluetoothLeReceiverRegistered = false;
			}
			doUnbindBluetoothLeService();
			doUnbindFtpService();
			if (ftpReceiverRegistered) {
				unregisterReceiver(mFtpUpdateReceiver);
				ftpReceiverRegistered = false;
			}
			// Each worker thread receives doActions(-1) before the wake lock is released.
			if (mFtpOperations != null) 
				mFtpOperations.doActions(THREAD_STOP);
			if (mDataOperations != null) 
				mDataOperations.doActions(THREAD_STOP);
			mWakeLock.release();
		}
		catch (Exception x) {
			Timber.d(x, ":onDestroy: Unexpected Error while removing services/data : ");
		}
		Timber.d(":We leave destroy");
		finishActivity(Activity.RESULT_OK);
	}

	//reaction on rotating the screen
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Handles rotation without doing anything beyond the superclass call and logging.
		super.onConfigurationChanged(newConfig);
		Timber.d(":We are in onConfigurationChanged");

		Timber.d(":We leave onConfigurationChanged");

	}

	// reaction on opening the action bar menu
	// enable icons
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Only for the action bar menu when its class is MenuBuilder: reflection calls
		// setOptionalIconsVisible(true) so that overflow items show their icons. A missing method
		// is only logged, and any other reflective failure is rethrown as a RuntimeException.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")){
				try{
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch(NoSuchMethodException e){
					Timber.d(e, ":onMenuOpened");
				}
				catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	// reaction on displaying an options menu
	// enables menu entries depending on the actual status
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		try {
			// After inflating, the menu is stored in mMenu so that later handlers can update its
			// items, and the refresh item shows a progress spinner.
			getMenuInflater().inflate(R.menu.gatt_services, menu);
			getActionBar().setTitle(getString(R.string.connection_action_bar));
			mMenu = menu;
			if (mMenu != null) {
				mMenu.findItem(R.id.menu_refresh)
				.setActionView(R.layout.actionbar_indeterminate_progress);
			}


				// Base icon: the error icon when either the network or FTP is down, the send icon
				// when both are up; the refresh spinner is cleared in every branch.
				if (!mNetworkAvailable ) {
					mMenu.findItem(R.id.menu_ftp_direct)
							.setIcon(R.mipmap.ic_file_data_error);
					mMenu.findItem(R.id.menu_refresh)
							.setActionView(null);
				} else {
					if (!mFtpAvailable ) {
						mMenu.findItem(R.id.menu_ftp_direct)
								.setIcon(R.mipmap.ic_file_data_error);
						mMenu.findItem(R.id.menu_refresh)
								.setActionView(null);
					} else {
						mMenu.findItem(R.id.menu_ftp_direct)
								.setIcon(R.mipmap.ic_ftp_send);
						mMenu.findItem(R.id.menu_refresh)
								.setActionView(null);
					}
				}
			// Pending files take priority. With files waiting, the item is visible with the send
			// icon if both links are up, or with the FTP error icon plus toast 6 otherwise. With
			// none waiting, it is visible with the transfer icon only when both links are up.
			if (remainingFiles() > 0) {
				if (mNetworkAvailable && mFtpAvailable)
					menu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_send);
				else {
					menu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_error);
					ShowDialog(FTP_NOT_AVAILABLE, 0);
				}
				menu.findItem(R.id.menu_ftp_direct).setVisible(true);
			} else {
				if (mNetworkAvailable && mFtpAvailable) {
					mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_transfer);
					mMenu.findItem(R.id.menu_ftp_direct).setVisible(true);
				}
				else {
					mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_file_data_error);
					mMenu.findItem(R.id.menu_ftp_direct).setVisible(false);
				}
			}
			//remove vissuals on Active devices
			if (weAreConnected()) {
				menu.findItem(R.id.menu_connect).setVisible(false);
				menu.findItem(R.id.menu_disconnect).setVisible(true);
			} else {
				menu.findItem(R.id.menu_connect).setVisible(true);
				menu.findItem(R.id.menu_disconnect).setVisible(false);
			}
			if (menu.findItem(R.id.show_details).isCheckable()) {
				// The stored preference sets the checkbox until the user toggles it once; after
				// that the in-memory mShowDetails is kept across rebuilds of the menu.
				if (!mShowDetailsChangedManually ) {	
					mShowDetails = sharedPreferences.getBoolean("prefDetails", false);
					menu.findItem(R.id.show_details).setChecked(mShowDetails);
				}
				showDetails(mShowDetails);
			}
			if (mMultitouch) {
				menu.findItem(R.id.serRnMean).setVisible(true);
				menu.findItem(R.id.serDose).setVisible(true);
				menu.findItem(R.id.serTemp).setVisible(true);
				menu.findItem(R.id.serPressure).setVisible(true);
				menu.findItem(R.id.serHumidity).setVisible(true);
			}
			else {
				menu.findItem(R.id.serRnMean).setVisible(false);
				menu.findItem(R.id.serDose).setVisible(false);
				menu.findItem(R.id.serTemp).setVisible(false);
				menu.findItem(R.id.serPressure).setVisible(false);
				menu.findItem(R.id.serHumidity).setVisible(false);
			}

		}
		catch (Exception x) {
			Timber.d(x, ":onCreateOptionsMenu: Unexpected Error while creating options menu : ");
		}
		Timber.d(":We leave onCreateOptionsMenu");
		return true;
	}

	/**
	 * Does nothing without an adapter; notifyDataSetChanged makes the list redraw its rows with
	 * the new detail setting.
	 */
	private void showDetails(boolean toShow) {
		if (mBleDeviceListAdapter != null ) {
			mBleDeviceListAdapter.showDetails(toShow);
			mBleDeviceListAdapter.notifyDataSetChanged();
		}
	}

	// reaction on selecting item in the menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item returns false before the superclass is consulted; every other path returns
		// true, even after a logged exception.
		if (item == null)
			return false;

		super.onOptionsItemSelected(item);
		try {
			switch (item.getItemId()) {
			// Up navigation follows the same disconnect, wait and finish sequence as
			// leaveActivity.
			case android.R.id.home:
				if (mBluetoothLeService != null)
					mBluetoothLeService.disconnect();
				prepareExitAndWaitForActions();
				setResult(Activity.RESULT_OK);
				finish();
				return true;
			// Each series item records its index and flips its own check mark; only Temp also
			// refreshes the detail display.
			case R.id.serRnMean:
				if (item.isCheckable()) {
					mActiveSeries = SERIES_RNMEAN;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.serDose:
				if (item.isCheckable()) {
					mActiveSeries = SERIES_DOSE;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.serTemp:
				if (item.isCheckable()) {
					mActiveSeries = SERIES_TEMP;
					item.setChecked(!item.isChecked());
					showDetails(mShowDetails);
				}
				return true;
			case R.id.serPressure:
				if (item.isCheckable()) {
					mActiveSeries = SERIES_PRESSURE;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.serHumidity:
				if (item.isCheckable()) {
					mActiveSeries = SERIES_HUMIDITY;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.show_details:
				if (item.isCheckable()) {
					mShowDetailsChangedManually = true;
					// The new state is the inverse of the current check: a checked item becomes
					// false. Setting the flag first stops later menu rebuilds from reloading the
					// preference.
					mShowDetails = !item.isChecked();
					item.setChecked(mShowDetails);
					showDetails(mShowDetails);
				}
				return true;
			case R.id.fast_rssi_item:
				if (item.isCheckable()) {
					mRssiFast = !item.isChecked() ;
					item.setChecked(mRssiFast);
					// In fast mode both intervals are 2000 and an immediate remote RSSI read is
					// forced; a new rssiStopper handler then schedules runnableRssiStop.
					if (mRssiFast) {
						mRssiTime = RSSI_TIME_SHORT;
						mRssiTimeLong = RSSI_TIME_SHORT;
						mBluetoothLeService.forceRemoteRssi();
						// A stopper of an earlier fast mode must not end this one.
						if (rssiStopper != null) rssiStopper.removeCallbacks(runnableRssiStop);
						rssiStopper = new Handler();
						// fall back to normal rssi polling after 5 minutes
						rssiStopper.postDelayed(runnableRssiStop,RSSI_FAST_TIME);
					} else {
						mRssiTime = RSSI_TIME_MEDIUM;
						mRssiTimeLong = RSSI_TIME_LONG;
					}
				}
				return true;
			case R.id.menu_connect:
				if (mBluetoothLeService != null) {
					item.setActionView(R.layout.actionbar_indeterminate_progress);
					{
						int files;
						// Before connecting, the user is offered the deletion of pending files
						// (dialog 8, given the count), and the FTP icon is updated by the same
						// rules as in onCreateOptionsMenu. After that, connect receives the map
						// and both timeouts, and a REFRESH_DATA intent is handed to
						// updateDeviceDataService.
						if (( files = remainingFiles()) > 0) {
							ShowDialog(FILES_AVAILABLE, files);
							if (mNetworkAvailable && mFtpAvailable)
								mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_send);
							else {
								mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_error);
								ShowDialog(FTP_NOT_AVAILABLE, 0);
							}
							mMenu.findItem(R.id.menu_ftp_direct).setVisible(true);
						} else {
							if (mNetworkAvailable && mFtpAvailable) {
								mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_transfer);
								mMenu.findItem(R.id.menu_ftp_direct).setVisible(true);
							}
							else {
								mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_file_data_error);
								mMenu.findItem(R.id.menu_ftp_direct).setVisible(false);
							}
						}
					}
					mBluetoothLeService.connect(mDeviceDataList,mBleLostTime,mBleFailTime);
					updateDeviceDataService(new Intent(BluetoothLeService.ACTION_REFRESH_DATA));
				}
				return true;
			case R.id.menu_ftp_direct:
				// A direct send: the FTP service connects, logs in and uploads the waiting files.
				if (mFtpConnectionService != null)
					mFtpConnectionService.detectFtpServer();
				return true;
			case R.id.menu_disconnect:
				if (mBluetoothLeService != null) {
					// The progress spinner on the disconnect item marks the request as pending.
					item.setActionView(R.layout.actionbar_indeterminate_progress);
					mBluetoothLeService.disconnect();
				}
				return true;
			}
		}
		catch (Exception x) {
			Timber.d(x, ":onOptionsItemSelected: Unexpected Error while selecting an options item: ");
		}
		return true;
	}

	// reaction on leaving the activity
	// stops bluetooth communication
	private void leaveActivity() {
		// Errors during the disconnect or the wait are only logged, so setResult and finish always
		// run.
		try {
			if (mBluetoothLeService != null)
				mBluetoothLeService.disconnect();
			prepareExitAndWaitForActions();
		}
		catch (Exception x) {
			Timber.d(x, ":leaveActivity: Unexpected Error while leaving Activity: ");
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the screen, because super is never called; a toast points the user
		// to the top back entry, which performs the orderly shutdown.
		Toast.makeText(getBaseContext(),
				R.string.use_top_back_entry,
				Toast.LENGTH_LONG).show();	
	}

	// reaction on disconnect
	// wait until disconnect is performed
	private void prepareExitAndWaitForActions() {
		if (mMenu != null)
			mMenu.findItem(R.id.menu_refresh).setActionView(
					R.layout.actionbar_indeterminate_progress);

		// localDestroy calls localStop again and closes the service. close is then called once
		// more if a device still reports connected.
		localStop();
		localDestroy();
		
		if (weAreConnected() && mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}
		// The state is checked every 250 ms for at most 5000 ms, about 20 checks, on the main
		// looper, so the screen is not blocked; the progress view goes once the wait ends.
		final long millis = System.currentTimeMillis() + DISCONNECT_WAIT;
		final Handler waitHandler = new Handler();
		waitHandler.post(new Runnable() {
			@Override
			public void run() {
				if (weAreConnected() && System.currentTimeMillis() < millis) {
					waitHandler.postDelayed(this, 250);// 250 ms
				} else if (mMenu != null)
					mMenu.findItem(R.id.menu_refresh).setActionView(null);
			}
		});
	}

	//will stop reconnect, rssi and toast callbacks
	private void localStop() {
		// Removes only pending posts of these three runnables; a runnable that is already running
		// is not stopped.
		if (reconnectHandler != null && runnableReconnect != null)  {
			reconnectHandler.removeCallbacks(runnableReconnect);
		}
		if (rssiHandler != null && runnableRssi != null) {
			rssiHandler.removeCallbacks(runnableRssi);			
		}
		if (toastHandler != null && runnableToaster != null) {
			toastHandler.removeCallbacks(runnableToaster);			
		}
	}	

	//release resources
	private void localDestroy() {
		// Cancels the callbacks, closes the BLE service and stops both worker operations.
		localStop();
		if (mBluetoothLeService != null)
			mBluetoothLeService.close();
		stopFtpOperations();
		stopDataOperations();
	}	

	//show a dialog depending on events being thrown by BLE
	private void ShowDialog(int nr, int value) {
		// nr selects the message, and only case 8 uses value. Most toasts appear only while the
		// screen is on and this activity is visible. Case 8 instead depends on no device
		// reconnecting. Any unlisted nr, such as 9, falls to the default toast, which is always
		// shown.
		switch (nr) {
		case CONNECTED:
			if (isVisible && mScreenOn ) //if device is in foreground (!)
				Toast.makeText(
						this,
						R.string.alphae_connected,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case DISCONNECTED:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.alphae_disconnected,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case GATT_ERROR:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.no_gatt_characteristics_found,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case GATT_OK:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.gatt_characteristics_found,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case DATA_OK:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.alphae_data_received,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case FTP_NOT_AVAILABLE:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.ftp_not_available,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case FTP_AVAILABLE:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.ftp_available,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case FILES_AVAILABLE:
			// The message is delete_1, then the count, then delete_2. Yes deletes old files and
			// recounts; if files remain, the dialog opens again with the new count, so it repeats
			// until nothing is left or the user says no.
			if (!weAreReConnecting())
				new AlertDialog.Builder(this)
						.setTitle(R.string.unsent_files)
						.setMessage(getString(R.string.delete_1)+value+getString(R.string.delete_2))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								deleteOldFiles();
								{
									int files;
									if (( files = remainingFiles()) > 0) {
										ShowDialog(FILES_AVAILABLE, files);
										if (mNetworkAvailable && mFtpAvailable)
											mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_send);
										else {
											mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_error);
											ShowDialog(FTP_NOT_AVAILABLE, 0);
										}
										mMenu.findItem(R.id.menu_ftp_direct).setVisible(true);
									} else {
										if (mNetworkAvailable && mFtpAvailable) {
											mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_transfer);
											mMenu.findItem(R.id.menu_ftp_direct).setVisible(true);
										}
										else {
											mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_file_data_error);
											mMenu.findItem(R.id.menu_ftp_direct).setVisible(false);
										}
									}
								}
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			break;
		case NETWORK_NOT_AVAILABLE:
			if(isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.network_nat_available,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case LOGFILE_ERROR:
			if(isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.logfile_error,
						Toast.LENGTH_SHORT)
						.show();
			break;
		default:
			Toast.makeText(
					this,
					R.string.alphae_responded,
					Toast.LENGTH_SHORT)
					.show();
			break;
		}

	}


	/* BLE data management functions, read, reset set and execute */

	//read a float from two byte, expanded to the four byte format
	private float read_2float( byte b1, byte b2 ) {
		// b1 holds the sign and exponent, and b2 the top mantissa bits; a zero pair returns 0. The
		// mantissa becomes a leading 1 bit, then the 8 bits of b2, then 15 zeros. Example:
		// b1=0x41, b2=0x00 gives 0x41800000, a mantissa of 0.5 and an exponent of 1, so magnitude
		// 1.0; with the sign rule in read_4float, a clear top bit gives -1.0.
		int tmp1, tmp2, tmp;

		tmp1 = (0x00FF & b2);
		tmp2 = (0x00FF & b1);
		tmp = tmp1 | (tmp2 << 8);
		if (tmp == 0x0000)
			return 0.0f;
		byte byte0 = 0;
		byte byte1 = (byte)(0xFF & (tmp1 << 7));
		byte byte2 = (byte)((tmp1 >> 1) | 0x80);

		return read_4float( b1, byte2, byte1, byte0 );
	}

	//calculate the float area
	private float read_4float( byte byte3, byte byte2, byte byte1, byte byte0 ) {
		// Returns sign times (mantissa / 2^24) times 2^(exponent - 64). The exponent ranges from
		// -64 to 63, and the mantissa fraction lies in [0, 1).
		int sc;
		int value;
		int x1 = 0x000000FF & byte0;
		int x2 = 0x000000FF & byte1;
		int x3 = 0x000000FF & byte2;
		int x4 = 0x000000FF & byte3;
		float x;

		// byte3 is the most significant byte. Example: 0xC1800000 has the sign bit set, exponent
		// 0x41-64=1 and mantissa 0x800000/16777216=0.5, so 0.5*2=+1.0.
		value = x1 | (x2 << 8) | (x3 << 16) | (x4 << 24);
		// This pattern is sign set, exponent 0 and mantissa 0, which returns zero immediately.
		if ( value == 0xC0000000)
			return 0.0f;

		// 24 bit mantissa
		int mantissa = 0x00FFFFFF & value;

		// 7 bit exponent, offset 64
		sc = (0x0000007F & (value>>24))-64;

		// sign: highest bit set gives 1, otherwise -1
		x = (value & 0x80000000)==0x80000000 ? 1.0f : -1.0f;

		// calculate value
		try {
			double magnitude = Math.pow(2.0,sc);
			x *= (float)(mantissa / 16777216.0 * magnitude);
		}
		catch (Exception x0) {
			Timber.d(x0, ":read_4float: Unexpected Error during claculation : ");
		}

		return x;
	}

	//check whether at least one device is connected
	private boolean weAreConnected() {
		// True if any device in the map reports connected. A null or empty map gives false, the
		// loop never stops early, and after an exception the result found so far is returned.
		boolean result = false;
		if (mDeviceDataList != null && mDeviceDataList.size() > 0) {
			try {
				Object[] add;
				Set<String> addr = mDeviceDataList.keySet(); 
				add = addr.toArray();
				for (int i = 0; i < add.length; i++) {
					String address = (String) add[i];
					if (mDeviceDataList.get(address).isConnected()) 
						result = true;
				}	
			}
			catch (Exception x) {
				Timber.d(x, ":weAreConnected: Unexpected Error while setting accessing DeveiceList: ");
			}
		}
		return result;
	}

	//check whether at least one devive is reconnecting
	private boolean weAreReConnecting() {
		// Same scan as weAreConnected, using isReconnecting; ShowDialog uses it to suppress the
		// unsent-files dialog while a device reconnects.
		boolean result = false;
		if (mDeviceDataList != null && mDeviceDataList.size() > 0) {
			try {
				Object[] add;
				Set<String> addr = mDeviceDataList.keySet(); 
				add = addr.toArray();
				for (int i = 0; i < add.length; i++) {
					String address = (String) add[i];
					if (mDeviceDataList.get(address).isReconnecting())
						result = true;
				}
			}
			catch (Exception x) {
				Timber.d(x, ":weAreConnecting: Unexpected Error while accessing the DeveiceList: ");
			}
		}
		return result;
	}

	/**
	 * Reads the kernel HDMI switch state as an integer; any value above zero counts as connected.
	 */
	public boolean isHdmiSwitchSet() {
		boolean state = false;
		File switchFile = new File("/sys/devices/virtual/switch/hdmi/state");

		// Falls back to the second sysfs location when the first is absent.
		if (!switchFile.exists()) {
			switchFile = new File("/sys/class/switch/hdmi/state");
		}
		// A missing file, non-numeric content or any other exception leaves state false.
		try {
			Scanner switchFileScanner = new Scanner(switchFile);
			int switchValue = switchFileScanner.nextInt();

			switchFileScanner.close();
			if (switchValue > 0) {
				state = true;
			}
		} catch (Exception e) {
			// state file missing or unreadable: report HDMI as not set
		}
		return state;
	}

	/**
	 * Writable only in MEDIA_MOUNTED; readable also accepts MEDIA_MOUNTED_READ_ONLY.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null or empty directory or device name, and also when creation fails or
	 * an exception occurs.
	 */
	public File getLogStorageDir(String logdirName, final String deviceName) {
		if (logdirName == null || logdirName.isEmpty() || deviceName == null || deviceName.isEmpty()) {
			Timber.e(":Directory creation is impossible: directory or device name invalid or null");
			return null;
		}

		File folder = null;
		File newFolder = null;
		String StorageDir = mStorageDevice;
		String name = deviceName.trim();
		final String directory = logdirName.trim();

		try {
			// Colons become underscores so the device name is usable as one path segment; "A1:B2"
			// becomes "A1_B2".
			name = name.replaceAll(":", "_");

			StringBuilder path = new StringBuilder(StorageDir);

			// Adds a separator only when the root lacks one, so "/storage/emulated/0" plus
			// "SaphymoBLE" and "A1_B2" gives "/storage/emulated/0/SaphymoBLE/A1_B2".
			path.append(!StorageDir.endsWith(File.separator)? File.separator: "");

			path.append(directory);
			path.append(File.separator);
			path.append(name);

			newFolder = new File(path.toString());
			folder = newFolder; // Keep a reference for error handling
			newFolder.setReadable(true, false);
			newFolder.setWritable(true, false);

			// A missing folder is created together with any missing parents; an existing path is
			// returned even when it is a plain file, after logging an error.
			if (!newFolder.exists()) {
				// mkdirs() also fails when the directory was created
				// after exists() but before mkdirs() was called
				if (!newFolder.mkdirs() && !newFolder.isDirectory()) {
					Timber.e(":Directory '%s' NOT created!", newFolder.getPath());
					newFolder = null;
				} else {
					Timber.d(":Directory '%s' created!", newFolder.getPath());
				}

			} else {
				if (newFolder.isDirectory()) {
					Timber.d(":Directory '%s' already exists!", newFolder.getPath());
				} else {
					Timber.e(":Directory '%s' already exists, but has no 'directory' attribute (isFile=%s)!",
							newFolder.getPath(), newFolder.isFile()?"true":"false");
				}
			}
		} catch (Exception e) {
			newFolder = null;
			Timber.e(e, ":Directory was not created : %s : ", folder.getPath());
		}
		return newFolder;
	}

	public String getNewFileNames(Date date, String serialNumber, byte id, byte productId) {
		// "kk" is the hour of day in the range 1 to 24, not 0 to 23.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_kkmmss");
		StringBuilder name = new StringBuilder(df.format(date));

		name.append("_");
		// Bytes are appended as signed decimals: id 5, serial "S1" and product 3 give
		// "<timestamp>_5_S1_3.upf", and a byte of 0xFF appears as "-1".
		name.append(id);
		name.append("_");
		name.append(serialNumber);
		name.append("_");
		name.append(productId);

		return name.toString() + ACTIVE_LOGTYPE_EXTENSION;
	}

	/**
	 * Both helpers return false without contacting any device when the service reference is null.
	 */
	private boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
		if (mBluetoothLeService != null) {
			return mBluetoothLeService.readCharacteristic(address, characteristic);
		} else {
			Timber.d(":readCharacteristic: BluetoothLeService undefined: " + address);
			return false;
		}
	}

	private boolean disconnectDevice(String address) {
		if (mBluetoothLeService != null) {
			return mBluetoothLeService.disconnect(address);
		} else {
			Timber.d(":readCharacteristic: BluetoothLeService undefined: " + address);
			return false;
		}
	}

	private void doBindBluetoothLeService() {
		Intent intent = new Intent(this, BluetoothLeService.class);

		// The service is also started only after a successful bind, so it can keep running after
		// the activity unbinds.
		if (bindService(intent, mBluetoothLeServiceConnection, Context.BIND_AUTO_CREATE)) {
			startService(intent);
		}
	}

	private void doUnbindBluetoothLeService() {
		// The bound flags gate unbinding, since unbinding a connection that is not bound throws.
		if (boundToBluetoothLeService) {
			unbindService(mBluetoothLeServiceConnection);
		}
	}

	private void doBindFtpService() {
		Intent intent = new Intent(this, FtpService.class);

		if (bindService(intent, mFtpServiceConnection, Context.BIND_AUTO_CREATE)) {
			startService(intent);
		}
	}

	private void doUnbindFtpService() {
		if (boundToFtpService) {
			unbindService(mFtpServiceConnection);
			// Unlike the Bluetooth LE service, the FTP service is explicitly stopped after
			// unbinding.
			stopService(new Intent(this, FtpService.class));
		}
	}

	/**
	 * Only modes 1, 2, 3, 9, 12, 13, 16 and 17 post a notification; any other mode returns
	 * silently.
	 */
	private void notifyUser(int mode, String mDeviceName) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "BLEdevices");

		try {
			int mId;

			if (mode == CONNECTED) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_connected))
						.setContentText(getString(R.string.you_are_connected_to) + mDeviceName);
				Timber.i(getString(R.string.you_are_connected_to) + mDeviceName);
				// Connection uses id 1 and every other mode uses id 2, so each new error or
				// disconnect notice replaces the previous one.
				mId = 1;
			} else if (mode == DISCONNECTED) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae)
						.setContentTitle(getString(R.string.alphae_disconnected))
						.setContentText(getString(R.string.you_are_disconnected_from) + mDeviceName);
				Timber.i(getString(R.string.you_are_disconnected_from) + mDeviceName);
				mId = 2;
			} else if (mode == GATT_ERROR) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setContentText(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				Timber.i(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				mId = 2;
			} else if (mode == ERROR_133) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(
								"This error may be caused by already boned/paired devices.\nPlease try to clear the Bluetooth cache by unbinding these devices "))
						.setContentText(getString(R.string.con_lost) + mDeviceName + getString(R.string.clear_BT_cache));
				Timber.i("Connection lost : Error 133 : " + mDeviceName);
				mId = 2;
			} else if (mode == GATT_SERVICES_CLOSED) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae)
						.setContentTitle(getString(R.string.alphae_bluetooth_le))
						.setContentText(getString(R.string.ble_closed) + mDeviceName
								+ getString(R.string.closed_by_user_action));
				Timber.i(getString(R.string.ble_closed) + mDeviceName + getString(R.string.closed_by_user_action));
				mId = 2;
			} else if (mode == BLE_SERVICE_ERROR) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setContentText(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				Timber.i(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				mId = 2;
			} else if (mode == FTP_SERVICE_ERROR) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setContentText(getString(R.string.no_ftp_service_found));
				Timber.i(getString(R.string.no_ftp_service_found));
				mId = 2;
			} else if (mode == ITID_ERROR) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.itid_invalid))
						.setContentText(getString(R.string.invalid_itid_version));
				Timber.i(getString(R.string.invalid_itid_version));
				mId = 2;
			} else {
				return;
			}

			// Auto-cancel removes the notification once the user taps it.
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

			mBuilder.setAutoCancel(true);
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

			mNotificationManager.notify(mId, mBuilder.build());
		} catch (Exception x) {
			Timber.d(x, ":notifyUser: Unexpected Error while setting up DeveiceList: ");
		}
	}

	/**
	 * Visits every device in mDeviceDataList and clears its folder, resolved through
	 * getLogStorageDir with the trimmed device name.
	 */
	public int deleteOldFiles() {
		int result = 0;
		if (myFolderTable != null && myFolderTable.size() > 0) {
			for (DeviceDataBLE device : mDeviceDataList.values()) {
				final String deviceName = device.getName().trim();
				result += deleteOldFiles(deviceName);
			}
		}
		return result;
	}
	
	public int deleteOldFiles(final String mDeviceName) {
		int result = 0;
		
		File path = getLogStorageDir(DEVICE_HOME, mDeviceName);
		if (path != null) {
			if (path.exists() && path.isDirectory() && path.canRead()) {
				File[] files;

				// Files whose names start with ".nomedia" are filtered out and kept, so the folder
				// stays hidden from media scanning.
				files = path.listFiles(new FileFilter() { //avoid deletion of .nomedia file
					@Override
					public boolean accept(File pathname) {
						return !pathname.getName().startsWith(NOMEDIA);
					}
				});

				for (int i = 0 ; i < files.length; i++) {
					if (files[i].delete()) result++;
				}
			}
		}
		return result;
	}

	/**
	 * Sums the per-device counts from remainingFiles for all known devices.
	 */
	public int remainingFiles() {
		int result = 0;
		if (myFolderTable != null && myFolderTable.size() > 0) {
			for (DeviceDataBLE device : mDeviceDataList.values()) {
				final String deviceName = device.getName().trim();
				result += remainingFiles(deviceName);
			}
		}
		return result;
	}
	
	public int remainingFiles(final String mDeviceName) {
		int result = 0;

		File path = getLogStorageDir(DEVICE_HOME, mDeviceName);
		if (path != null) {
			if (path.exists() && path.isDirectory() && path.canRead()) {
				String [] files = path.list();
				if (files != null) {
					// One entry is subtracted for the kept .nomedia file: four listed entries
					// report 3, and an empty folder reports -1.
					result = files.length - 1;
				}
			}
		}
		return result;
	}

	private boolean isNetworkAvailable() {
		// True only when there is an active network that is currently connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}

	private void updateDeviceData() {
		final long now = new Date().getTime();
		// At most one refresh per just over a second; calls within 1001 ms of the last refresh are
		// dropped.
		if ((now  - lastUpdate) > SCREEN_UPDATE_DELAY) {
			lastUpdate = now;
			mBleDeviceListAdapter.notifyDataSetChanged();
			int devCnt = mBleDeviceListAdapter.getCount();
			String title = getActionBar().getTitle().toString();
			// Drops an earlier "(n)" suffix before appending the current count, so "Devices(3)"
			// becomes "Devices(5)"; a title starting with "(" is left whole because the index must
			// be at least 1.
			final int parenIndex = title.indexOf('(');
			if (parenIndex >= 1) {
				title = title.substring(0, parenIndex);
			}
			StringBuilder sbTitle = new StringBuilder(title);
			sbTitle.append("(");
			sbTitle.append(devCnt);
			sbTitle.append(")");
			getActionBar().setTitle(sbTitle.toString());
		}
	}

	private void sendDataToUI(final String address) {
		// Skips the update for a null or empty address, or when the adapter is missing or empty.
		if (address != null && mBleDeviceListAdapter != null && !address.isEmpty()
				&& !mBleDeviceListAdapter.isEmpty()) {
			int idx = mBleDeviceListAdapter.getItemIndex(address);
			// getItemIndex returns -1 for an unknown address, and that case is ignored.
			if (idx > -1) {
				mBleDeviceListAdapter.updateGraphData(idx);
				updateDeviceData();
			}
		}
	}

	private void updateDeviceDataService(Intent intent) {
		if (mBluetoothLeService != null) {
			// UPDATE_DATA is sent to the data thread as action 5 and REFRESH_DATA as action 6;
			// nothing is dispatched while the Bluetooth LE service is unbound.
			if (intent.getAction().equals(BluetoothLeService.ACTION_UPDATE_DATA)) {
				mDataOperations.doExtendedActions(THREAD_UPDATE_DATA, intent);
			} else if (intent.getAction().equals(BluetoothLeService.ACTION_REFRESH_DATA)) {
				mDataOperations.doExtendedActions(THREAD_REFRESH_DATA, intent);
			} else {
				Timber.d(":updateDeviceDataService: wrong intent action: " + intent.getAction());
			}
		}
	}

	private void sendDataToFileService(Intent intent) {
		if (mFtpOperations != null) {
			// Action 3 passes the intent to the FTP worker thread.
			mFtpOperations.doExtendedActions(THREAD_SEND_DATA, intent);
		}
	}

	private void stopFtpOperations() {
		if (mFtpOperations != null) {
			// Action -1 is the stop request used for both worker threads.
			mFtpOperations.doActions(THREAD_STOP);
		}
	}

	private void stopDataOperations() {
		if (mDataOperations != null) {
			mDataOperations.doActions(THREAD_STOP);
		}
	}

	private void checkStorage(String deviceName) {

	}

	/*
	 *      generate UPF record & send data to UI-activity and file-service.
	 */
	private void sendDataIntentToUIandFtp(Intent intent) {

		intent.getAction();
		// The address is both the map key and an extra of the file-service intent; it is logged
		// when the action check fails.
		String address = intent.getStringExtra(BluetoothLeService.EXTRA_GATT_ADDRESS);

		// The whole body sits in one try. Any runtime failure, such as a buffer shorter than the
		// offsets read or a null string, is only logged at the outer catch. In that case nothing
		// reaches the UI or file service, and the stored buffers are not cleared.
		try {
			// Only the UPDATE_DATA action is decoded; any other action is logged and dropped.
			if (!intent.getAction().equals(BluetoothLeService.ACTION_UPDATE_DATA)) {
				
				Timber.d(":Device Data generation failed: Wrong intent type: address was : %s : %s",address,intent.getAction());
				
				return;
			}
				DeviceDataBLE deviceData = mDeviceDataList.get(address);
				if (deviceData == null) {
					
					Timber.d(":Device Data generation failed: Device Data Error: address was : %s",address);
					
					return;
				}
			
				// Trimmed once here; for type 8 the serial number is cut out of this name, and it
				// is passed on to the file service.
				String gattName = deviceData.getName().trim();
				
				// extraDeviceDataB can be null in some cases
				byte[] extraDeviceDataB = deviceData.getExtraDataB();
				
				byte[] extraDeviceDataA = deviceData.getExtraDataA();
				byte[] deviceHeaderData = deviceData.getHeader();
				
				// The early returns from here through the type checks leave the stored buffers
				// untouched, so a later call can still decode them.
				if (deviceHeaderData == null || deviceHeaderData.length <= 0) {
					Timber.e(":Device Data not send: device Header content is null or empty");
					return;
				}

				// device type: 40 = Alpha-E, 8 = Gamma-T XL2
				byte itid = deviceHeaderData[0];

				if (!((itid == BluetoothLeService.ALPHA_E_CODE) || (itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE))) {

					Timber.e(":Device Data generation failed: Device Data Error: device ITid was invalid : " + itid);
					
					return;
				}

				if ((itid == BluetoothLeService.ALPHA_E_CODE) || (itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE)) {
					// Both types need block A; only type 8 also needs block B, which is why B may
					// stay null for type 40.
					if (null == extraDeviceDataA || extraDeviceDataA.length <= 0) {
						Timber.e(":Device Data generation failed: Device Data Error: device data A was null or empty");
						return;
					}
				}

				if (itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
					if (null == extraDeviceDataB || extraDeviceDataB.length <= 0) {
						Timber.e(":Device Data generation failed: Device Data Error: device data B was null or empty");
						return;
					}
				}

				// Both variants log all three buffers in hex, with "n.a" for a missing block B;
				// the debug build labels each block, the release build runs them together.
				if (BuildConfig.DEBUG) {
					Timber.d(":Device data upf2 and display generation started .... with\nHeader= 0x%s\nData_A= 0x%s\nData_B= 0x%s",
																			byteArrayToHex(deviceHeaderData),
																			byteArrayToHex(extraDeviceDataA),
																			extraDeviceDataB != null? byteArrayToHex(extraDeviceDataB):"n.a");
				} else {
					Timber.d(":Device data upf2 and display generation started .... with\n0x%s%s%s",
																			byteArrayToHex(deviceHeaderData),
																			byteArrayToHex(extraDeviceDataA),
																			extraDeviceDataB != null? byteArrayToHex(extraDeviceDataB):"n.a");
				}

				// Picks the record prefix from the type byte; each accepted type gets its own
				// PROTOCOL attributes.
				String upfHeader = itid == BluetoothLeService.ALPHA_E_CODE? ALPHA_E_HEADER : itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE? GAMMA_T_HEADER:DEFAULT_UPF_HEADER;
				StringBuilder sUpf = new StringBuilder(upfHeader);
				// Time the record is built; it is written as RTIME beside the device's measurement
				// time.
				Date rt = new Date();		
				long mtime = 0;
	
				// measurement time in seconds, big endian: header bytes 10..13 (Alpha-E) or 2..5 (Gamma-T)
				if(itid == BluetoothLeService.ALPHA_E_CODE){
					// Four header bytes form an unsigned big-endian count of seconds. Each byte is
					// masked with 0xFF before shifting so sign extension cannot reach the higher
					// bits. The product is milliseconds for Date. Example: bytes 00 00 0E 10 give
					// 3600 s, so mtime is 3600000. Type 40 reads bytes 10..13, so its header needs
					// at least 14 bytes.
					mtime = ((((long)deviceHeaderData[10]&0xFF)<<24)|(((long)deviceHeaderData[11]&0xFF)<<16)|(((long)deviceHeaderData[12]&0xFF)<<8)|((long)deviceHeaderData[13]&0xFF)) * 1000L;
				}else if (itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE){
					// Type 8 holds the same 32-bit seconds value in header bytes 2..5.
					mtime = ((((long)deviceHeaderData[2]&0xFF)<<24)|(((long)deviceHeaderData[3]&0xFF)<<16)|(((long)deviceHeaderData[4]&0xFF)<<8)|((long)deviceHeaderData[5]&0xFF)) * 1000L;
				}  
				// This one Date feeds the stored MTime text, the MTimeValue, the TIME attribute
				// and the EXTRA_GATT_MTIME extra, so all four agree.
				Date mt = cvtToGmt(new Date(mtime));
	
				deviceData.setMTime(mUpfDateFormat.format(mt));
				deviceData.setMTimeValue(mt);
				
				// The byte widens with its sign, so a header byte above 0x7F gives a negative ID that
				// matches neither 1 nor 2.
				protocol_ID = deviceHeaderData[1]; 
				deviceData.setProtocolType(protocol_ID);

				StringBuffer serialNo = new StringBuffer("");
				// The type 40 serial is header bytes 2..9, each cast to one char; the trim below
				// drops leading and trailing characters up to U+0020.
				if(itid == BluetoothLeService.ALPHA_E_CODE){
					serialNo.append((char)deviceHeaderData[2]);
					serialNo.append((char)deviceHeaderData[3]);
					serialNo.append((char)deviceHeaderData[4]);
					serialNo.append((char)deviceHeaderData[5]);
					serialNo.append((char)deviceHeaderData[6]);
					serialNo.append((char)deviceHeaderData[7]);
					serialNo.append((char)deviceHeaderData[8]);
					serialNo.append((char)deviceHeaderData[9]);
				} else if(itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE){
					// The type 8 serial is the GATT name with every "GT-XL2-" removed, e.g.
					// "GT-XL2-1234" gives "1234".
					serialNo.append(gattName.replace(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX, ""));
				}
			
				String serialNr = serialNo.toString().trim();  	
		
				// MI carries the serial; type 8 adds CUST_SN from the user serial, which is
				// trimmed and so must be non-null.
				sUpf.append("<MI SN='");
				sUpf.append(serialNr.trim());
				if (itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE){
					sUpf.append("' CUST_SN='");
					sUpf.append(deviceData.getUserSerial().trim());
				}
				sUpf.append("' />");
				sUpf.append("\r\n");	
				
				// MDATA is left open after RTIME: each type branch appends its CYCLE attribute and
				// the closing '>' of the tag.
				sUpf.append("<MDATA TIME='");
				sUpf.append(mUpfDateFormat.format(mt));
				sUpf.append("'");
				
				sUpf.append(" RTIME='");
				sUpf.append(mUpfDateFormat.format(rt));
				sUpf.append("'");
					
				boolean displaySI=siUnits;
				if(displaySI) deviceData.setViewMode("SI"); else deviceData.setViewMode("US");
			
				String cycles = "Cycle : ";
				
				
				if (itid == BluetoothLeService.ALPHA_E_CODE) {
				
					byte[] deviceData_A = extraDeviceDataA;
					
					// Protocol 1 keeps the cycle counter and first value in block A bytes 0..3.
					// Any other protocol takes them from header bytes 14..17, so that header needs
					// 18 bytes.
					if(protocol_ID == 1) {
						// Unsigned big-endian 16-bit counter: bytes 01 2C give 300, written as
						// CYCLE='-300' with the minus sign before the number.
						int cyc = ((deviceData_A[0]&0xFF)<<8) + (deviceData_A[1]&0xFF);
						deviceData.setLastCycle(cyc);
						sUpf.append(" CYCLE='-");
						sUpf.append(cyc);
						sUpf.append("'>");
						sUpf.append("\r\n");
						
						Float v1 = read_2float( deviceData_A[2], deviceData_A[3]) ;
						
						if( v1.isInfinite() || v1.isNaN() ) {
							sUpf.append("<V T='1'>NaN</V>");
						} else {
							// Locale.US fixes the decimal point to '.' whatever the phone locale;
							// infinite and NaN results are written as the text NaN instead.
							sUpf.append(String.format(Locale.US, "<V T='1'>%8.2f</V>", v1));
						}
						
						sUpf.append("\r\n");
					} else {
						int cyc = ((deviceHeaderData[14]&0xFF)<<8) + (deviceHeaderData[15]&0xFF);
						deviceData.setLastCycle(cyc);
						sUpf.append(" CYCLE='-");
						sUpf.append(cyc);
						sUpf.append("'>");
						sUpf.append("\r\n");
						
						// here the first value is taken from the header
						Float v1 = read_2float( deviceHeaderData[16], deviceHeaderData[17]) ;
						
						if( v1.isInfinite() || v1.isNaN() ) {
							sUpf.append("<V T='1'>NaN</V>");
						} else {
							sUpf.append(String.format(Locale.US, "<V T='1'>%8.2f</V>", v1));
						}
						
						sUpf.append("\r\n");
					}
					
					// Where the measured values start in block A. Protocol 1 starts after the four
					// bytes already read. Protocol 2 starts at 0. Any other protocol keeps 4.
					// Counting the reads below, block A needs 19 bytes for protocol 1 (bytes
					// 4..18) and for protocol 2 (bytes 0..18).
					int offset = 4;
					if( protocol_ID == 2) {
						offset = 0;
					}
					
					// Java evaluates arguments left to right, so the first argument is the byte at
					// offset, the second the byte after it, and offset ends two higher; every
					// paired read below relies on this.
					Float v13 = read_2float( deviceData_A[offset++], deviceData_A[offset++] ) ;
					if( v13.isNaN() || v13.isInfinite() ) {
						sUpf.append("<V T='13'>NaN</V>");
					} else {
						sUpf.append(String.format(Locale.US, "<V T='13'>%8.2f</V>", v13));
					}
					sUpf.append("\r\n");
					
					// Rn mean
					Float v10099 = read_2float(deviceData_A[offset++], deviceData_A[offset++]);
					StringBuilder sb = new StringBuilder("");
					if( v10099.isNaN() || v10099.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='10099'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-8.2f Bq/m3", v10099));
						} else {
							// 1 pCi/l equals 37 Bq/m3, so 370 becomes 10.00. The divided value
							// also goes into UPF and the data point, so in US mode the record
							// holds pCi/l.
							v10099 = v10099 / 37f;
							sb.append(String.format(Locale.US, "%-8.2f pCi/l", v10099));   // pCi/l
						}
						sUpf.append(String.format(Locale.US, "<V T='10099'>%8.2f</V>", v10099));
					} 
					// Text and data point are set even for NaN; the data point then stores the NaN
					// itself.
					deviceData.setRNMean(sb.toString());
					deviceData.setRNMeanDataPoint(v10099);
					sUpf.append("\r\n");
					
					// Rn mean error
					Float v10101=read_2float( deviceData_A[offset++], deviceData_A[offset++]) ;
					if( v10101.isNaN() || v10101.isInfinite() ) {
						sUpf.append("<V T='10101'>NaN</V>");
					} else {
						sUpf.append(String.format(Locale.US, "<V T='10101'>%8.2f</V>", v10101));
					}
					sUpf.append("\r\n");

					// One unsigned byte, 0..255, written without formatting.
					int h = deviceData_A[offset++] & 0xFF; 
					sUpf.append("<V T='10100'>");
					sUpf.append(h);
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					// Temperature Display (the UPF value below is read from the same byte)
					sb = new StringBuilder("");
					// The byte holds twice the temperature plus 95: byte 135 gives (135-95)/2 =
					// 20.0 °C. In US mode this becomes 68.0 °F, and the Fahrenheit value is what
					// the data point stores.
					Float v2 = ((deviceData_A[offset] & 0xFF) - 95) / 2f; // °C
					if(displaySI) {
						sb.append(String.format(Locale.US, "%-6.1f", v2));
						sb.append(" °C");
					} else {
						v2 = v2 * 1.8f + 32f;
						sb.append(String.format(Locale.US, "%-6.1f", v2));
						sb.append(" °F");
					}
					deviceData.setTemp(sb.toString());
					deviceData.setTempDataPoint(v2);
					
					
					sUpf.append("<V T='2'>");
					// This division is integer, so the UPF value loses the half degree: byte 120
					// displays 12.5 °C but writes 12. This read is also where offset moves past
					// the temperature byte.
					sUpf.append( ( (deviceData_A[offset++] & 0xFF) - 95) / 2 );
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					// Only protocol 2 carries humidity (1 byte) and air pressure (4 bytes) before
					// the dose. For other protocols the texts become a single space and the data
					// points zero, so values from an earlier record are overwritten.
					if( protocol_ID == 2) {
						
						// Humidity
						Float v4 = (float)(deviceData_A[offset++] & 0xFF); //%RH {0...100}
						
						deviceData.setHumidity(""+v4.intValue()+" %rH");
						deviceData.setHumidityDataPoint(v4);
						
						sUpf.append("<V T='4'>");
						sUpf.append( v4.intValue() );
						sUpf.append("</V>");
						sUpf.append("\r\n");
	
						// Air Pressure
						Float v5 = this.read_4float( deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++] );	
						sb = new StringBuilder("");
						if( v5.isNaN() || v5.isInfinite() ) {
							sb.append("NaN");
							sUpf.append("<V T='5'>NaN</V>");
						} else {
							sUpf.append(String.format(Locale.US, "<V T='5'>%8.2f</V>", v5));
							
							if(displaySI) {
								sb.append(String.format(Locale.US, "%-8.2f mBar", v5));
							} else {
								// UPF has already received the millibar value. Only the display
								// text and the data point switch to psi, e.g. 1013.25 mbar shows
								// as about 14.6959 psi.
								v5 = v5 * 0.0145037f;
								sb.append(String.format(Locale.US, "%-8.4f psi", v5));
							}
						}
						
						deviceData.setPressure(sb.toString());
						deviceData.setPressureDataPoint(v5);
	
						sUpf.append("\r\n");
					} else  {
						
						deviceData.setHumidity(" ");
						deviceData.setPressure(" ");
						deviceData.setHumidityDataPoint(0.0F);
						deviceData.setPressureDataPoint(0.0F);
					}
	
					// Dose
					Float v198 = this.read_4float( deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++] );	
					sb = new StringBuilder("");
					if( v198.isNaN() || v198.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='198'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-8.2f uSv", v198));
						} else {
							// 1 mrem is 10 uSv, so 25 uSv shows as 2.50 mrem. The divided value
							// also goes into UPF (width 12, four decimals) and into the data
							// point.
							v198 = v198 / 10f;
							sb.append(String.format(Locale.US, "%-8.2f mrem", v198));
						}
						  						
						sUpf.append(String.format(Locale.US, "<V T='198'>%12.4f</V>", v198));
					}
					
					deviceData.setDose(sb.toString());
					deviceData.setDoseDataPoint(v198);
	
					sUpf.append("\r\n");
					
					Float v74 = read_2float(deviceData_A[offset++], deviceData_A[offset++]);
					if( v74.isNaN() || v74.isInfinite() ) {
						sUpf.append("<V T='74'>NaN</V>");
					} else {
						sUpf.append(String.format(Locale.US, "<V T='74'>%8.2f</V>", v74));
					}
					
					sUpf.append("\r\n");
					
					// Protocol 1 has one more byte at the end of block A, byte 18.
					if( protocol_ID == 1 ) {
						sUpf.append("<V T='10104'>");
						sUpf.append( deviceData_A[offset++] & 0xFF );	
						sUpf.append("</V>");	
						sUpf.append("\r\n");
					}
	
				} else if (itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
					// header, data A and data B form one continuous record
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bytes.write(deviceHeaderData);
					bytes.write(extraDeviceDataA);
					bytes.write(extraDeviceDataB);
					
					byte[] data = bytes.toByteArray();
		
					int offset = data.length-1;
					
					// cycle
					offset = 6;
					// Bytes 6..7 of the joined record; unlike type 40 the cycle has no minus sign
					// and the tag adds NOT='1'.
					int cyc = ((data[offset++]&0xFF)<<8) + (data[offset++]&0xFF);
					deviceData.setLastCycle(cyc);
					sUpf.append(" CYCLE='");
					sUpf.append(cyc);
					sUpf.append("' NOT='1'>");
					sUpf.append("\r\n");
				
					// dose rate
					Float v88 = read_2float(data[offset++], data[offset++]);
					
					StringBuilder sb = new StringBuilder("");
					StringBuilder sbd = new StringBuilder("Dose rate : ");
					
					if( v88.isNaN() || v88.isInfinite() ) {
						sb.append("NaN");
						sbd.append("NaN");
						sUpf.append("<V T='88'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-14.3f nSv/h", v88));
							sbd.append(String.format(Locale.US, "%.3f nSv/h", v88));
						} else {
							// In US mode the rate is multiplied by 100 before the UPF write, so
							// record and data point hold the converted figure: 0.085 becomes
							// 8.500. The error value below does the same; the mean and the three
							// channel values multiply only the display text.
							v88 = v88 * 100.0f;
							sb.append(String.format(Locale.US, "%-16.3f uR/h", v88));
							sbd.append(String.format(Locale.US, "%.3f uR/h", v88));
						}   
						sUpf.append(String.format(Locale.US, "<V T='88'>%.4f</V>", v88));
					}
					
					// Dose gets the text with the "Dose rate : " label and no padding; DoseRate
					// gets the padded text without a label; both come from the same value.
					deviceData.setDose(sbd.toString());
					deviceData.setDoseRate(sb.toString());
					deviceData.setDoseDataPoint(v88);
	
					sUpf.append("\r\n");
					
					// dose rate error
					Float v91 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");;
					if( v91.isNaN() || v91.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='91'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-14.3f nSv/h", v91));
						} else {
							v91 = v91 * 100.0f;
							sb.append(String.format(Locale.US, "%-16.3f uR/h", v91));
						}
						sUpf.append(String.format(Locale.US, "<V T='91'>%.4f</V>", v91));
					}
					
					deviceData.setDoseRateError(sb.toString());
	
					sUpf.append("\r\n");
					
					// Rate Mittelwert
					Float v10048 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");
					if( v10048.isNaN() || v10048.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='10048'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-14.3f nSv/h", v10048));
						} else {
							sb.append(String.format(Locale.US, "%-16.3f uR/h", v10048 * 100.0f));
						}
						sUpf.append(String.format(Locale.US, "<V T='10048'>%.4f</V>", v10048));
					}
					
					deviceData.setDoseRateMean(sb.toString());
										
					sUpf.append("\r\n");
									
					// Kanal 1
					Float v89 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");;
					if( v89.isNaN() || v89.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='89'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-14.3f nSv/h", v89));
						} else {
							sb.append(String.format(Locale.US, "%-16.3f uR/h", v89 * 100.0f));
						}
						sUpf.append(String.format(Locale.US, "<V T='89'>%.4f</V>", v89));
					}
					
					deviceData.setDoseRateCH1(sb.toString());
					
					sUpf.append("\r\n");
					
					// Kanal 2
					Float v90 = read_2float(data[offset++], data[offset++]);
		
					sb = new StringBuilder("");
					if( v90.isNaN() || v90.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='90'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-14.3f nSv/h", v90));
						} else {
							sb.append(String.format(Locale.US, "%-16.3f uR/h", v90 * 100.0f));
						}
						sUpf.append(String.format(Locale.US, "<V T='90'>%.4f</V>",v90));
					}
					
					deviceData.setDoseRateCH2(sb.toString());
					
					sUpf.append("\r\n");
					
					// Kanal 3
					Float v171 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");;
					if( v171.isNaN() || v171.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='171'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-14.3f nSv/h", v171));
						} else {
							sb.append(String.format(Locale.US, "%-16.3f uR/h", v171 * 100.0f));
						}
						sUpf.append(String.format(Locale.US, "<V T='171'>%.4f</V>", v171));
					}
					
					deviceData.setDoseRateCH3(sb.toString());
					
					sUpf.append("\r\n");
					
					// error status 1
					if(mITDTMap ==null || mITDTMap.isEmpty() ) {
						
						deviceData.setQA1("" + (data[offset] & 0xFF));
						
						sUpf.append("<V T='25'>");
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 2
						deviceData.setQA2("" + (data[offset] & 0xFF));
						sUpf.append("<V T='10109'>");
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 3
						deviceData.setQA3("" + (data[offset] & 0xFF));
						sUpf.append("<V T='10110'>");
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 5
						deviceData.setQA5("" + (data[offset] & 0xFF));
						sUpf.append("<V T='10111'>");
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
					} else {
						
						//  Error status byte for Quality Assurance 1, set bits are named from the ITDT map
						if(mITDTMap.containsKey("GT-XL2-QA1")) {
							
							StringBuilder qa1Str = new StringBuilder("");
							int val = data[offset] & 0xFF;   
							
							// Tests bits 0..7 with mask k = 1, 2, 4 … 128. Each set bit looks up
							// its name under the decimal text of k. Example: 0x05 fetches the
							// names for "1" and "4" and joins them with '+'. An empty name adds
							// nothing. A null lookup makes isEmpty() throw, and the outer catch
							// drops the record.
							for(int k = 1,n=0;n<8;n++) {
								if((val&k)>0) {
									String s =mITDTMap.get("GT-XL2-QA1").bits.get(""+k);
									qa1Str.append(s);
									qa1Str.append(s.isEmpty()?"":"+");
								}
								k<<=1;
								
							}
							
							// Removes the last '+', the separator left after the final non-empty
							// name; with no set bits the text stays empty.
							int idx = qa1Str.lastIndexOf("+");
							if(idx>=0) qa1Str.deleteCharAt(idx);
							deviceData.setQA1(qa1Str.toString());
							
						} else {
							deviceData.setQA1("" + (data[offset] & 0xFF));
						}
						
						// UPF always receives the raw byte number, whatever text the display got.
						sUpf.append("<V T='25'>");
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 2
						
						if(mITDTMap.containsKey("GT-XL2-QA2")) {
							
							StringBuilder qa2Str = new StringBuilder("");
							int val = data[offset] & 0xFF;
							
							for(int k = 1,n=0;n<8;n++) {
								if((val&k)>0) {
									String s =mITDTMap.get("GT-XL2-QA2").bits.get(""+k);
									qa2Str.append(s);
									qa2Str.append(s.isEmpty()?"":"+");
								}
								k<<=1;
									
							}
							
							int idx = qa2Str.lastIndexOf("+");
							if(idx>=0) qa2Str.deleteCharAt(idx);
	
							deviceData.setQA2(qa2Str.toString());
							
						} else {
							deviceData.setQA2("" + (data[offset] & 0xFF));
						}
						
						sUpf.append("<V T='10109'>");
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 3
						
						if(mITDTMap.containsKey("GT-XL2-QA3")) {
							
							StringBuilder qa3Str = new StringBuilder("");
							int val = data[offset] & 0xFF;
							
							for(int k = 1,n=0;n<8;n++) {
								if((val&k)>0) {
									String s =mITDTMap.get("GT-XL2-QA3").bits.get(""+k);
									qa3Str.append(s);
									qa3Str.append(s.isEmpty()?"":"+");
								}
								k<<=1;
									
							}
							
							int idx = qa3Str.lastIndexOf("+");
							if(idx>=0) qa3Str.deleteCharAt(idx);
	
							deviceData.setQA3(qa3Str.toString());		
									
						} else {
							deviceData.setQA3("" + (data[offset] & 0xFF));
						}
							
							
						sUpf.append("<V T='10110'>");	
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 5
						
						if(mITDTMap.containsKey("GT-XL2-QA5")) {
								
								StringBuilder qa5Str = new StringBuilder("");
								int val = data[offset] & 0xFF;
								
								for(int k = 1,n=0;n<8;n++) {
									if((val&k)>0) {
										String s =mITDTMap.get("GT-XL2-QA5").bits.get(""+k);
										qa5Str.append(s);
										qa5Str.append(s.isEmpty()?"":"+");
									}
									k<<=1;
											
								}
								
								int idx = qa5Str.lastIndexOf("+");
								if(idx>=0) qa5Str.deleteCharAt(idx);
	
								deviceData.setQA5(qa5Str.toString());		
										
						} else {
							deviceData.setQA5("" + (data[offset] & 0xFF));
						}
						
						sUpf.append("<V T='10111'>" );
						sUpf.append( data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
					}
					
					// temperature sensor (data point and UPF value stay in °C)
					sb = new StringBuilder("");;
					// Same byte coding as type 40 but with float division, so UPF keeps the half
					// degree. The "%-6.1f" format left-justifies to six characters, so byte 120
					// writes "12.5" plus two trailing spaces inside the tag.
					Float v2 = ((data[offset++] & 0xFF) - 95) / 2f;
					if(displaySI) {
						sb.append(String.format(Locale.US, "%-6.1f °C", v2));
					} else {
						Float v2f = v2 * 1.8f + 32f;
						sb.append(String.format(Locale.US, "%-6.1f °F", v2f));
					}
					
					deviceData.setTemp(sb.toString());
					deviceData.setTempDataPoint(v2);
					
					sUpf.append("<V T='2'>");
					sUpf.append( String.format(Locale.US,"%-6.1f", v2) );
					sUpf.append("</V>");
					sUpf.append("\r\n");					 
					
					// Rain sensor
					
					Float v175 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");;
					if( v175.isNaN() || v175.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='175'>NaN</V>");
					} else {
						// "%.0f" rounds the rain value to a whole number in both the display and
						// UPF.
						sb.append(String.format(Locale.US, "%-14.0f mm/h", v175));
						sUpf.append(String.format(Locale.US, "<V T='175'>%.0f</V>", v175));
					}
					deviceData.setRain(sb.toString());
					
					sUpf.append("\r\n");
					
					
					// echo sensor 1 (display and UPF value come from the same byte)
					sb = new StringBuilder("");;
					// Echo counts are single unsigned bytes, 0..255; the float copy exists only
					// for the display format.
					Float v10036 = (data[offset] & 0xFF)*1f;
					
					sb.append(String.format(Locale.US, "%-14.0f Cpm", v10036));
					
					deviceData.setEcho1(sb.toString());
					
					sUpf.append("<V T='10036'>");
					sUpf.append( data[offset++] & 0xFF );
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					// echo sensor 3 (display and UPF value come from the same byte)
					sb = new StringBuilder("");;
					Float v10037 = (data[offset] & 0xFF)*1f;
					
					sb.append(String.format(Locale.US, "%-14.0f Cpm", v10037));
	
					deviceData.setEcho3(sb.toString());
					
					sUpf.append("<V T='10037'>");
					sUpf.append( data[offset++] & 0xFF );
					sUpf.append("</V>");
					sUpf.append("\r\n");					 
		
					// GPS, 7 bytes compressed, big endian
					long comprGPS = (((long)data[offset++]) & 0xFFL) << 48;
					comprGPS |= (((long)data[offset++]) & 0xFFL) << 40;
					comprGPS |= (((long)data[offset++]) & 0xFFL) << 32;
					comprGPS |= (((long)data[offset++]) & 0xFFL) << 24;
					comprGPS |= (((long)data[offset++]) & 0xFFL) << 16;
					comprGPS |= (((long)data[offset++]) & 0xFFL) << 8;
					comprGPS |= (((long)data[offset++]) & 0xFFL);
		
					GPS gps = ComprGPS2GPS(comprGPS);
		
					sb = new StringBuilder("");
					// Shows the hemisphere word chosen by LatN, then the three latitude parts with
					// degree, minute and second marks. The first two parts are whole numbers.
					// Longitude pads "East " and "West " to the same width.
					sb.append(String.format(Locale.US,"%s  %2d° %2d' %.6f\"", gps.LatN?"North":"South", gps.Lat1, gps.Lat2, gps.Lat3));
					deviceData.setGPSLat(sb.toString());
					
					sb = new StringBuilder("");
					sb.append(String.format(Locale.US,"%s  %2d° %2d' %.6f\"", gps.LngE?"East ":"West ", gps.Lng1, gps.Lng2, gps.Lng3));
					deviceData.setGPSLon(sb.toString());
					
					sb = new StringBuilder("");
					sb.append(String.format(Locale.US,"%-14.0f m", gps.h));
					deviceData.setGPSHeight(sb.toString());
			
					// UPF receives the combined Lat, Lng and h values through default string
					// conversion, not the split parts shown on screen.
					sUpf.append("<V T='190'>");
					sUpf.append(gps.Lat);
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					sUpf.append("<V T='191'>");
					sUpf.append(gps.Lng);
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					sUpf.append("<V T='1130'>");
					sUpf.append(gps.h);
					sUpf.append("</V>");
					sUpf.append("\r\n");
			
					// 	battery voltage
					Float v141 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");
					if( v141.isNaN() || v141.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='141'>NaN</V>");
					} else {
						sb.append(String.format(Locale.US, "%-14.0f mV", v141));
						sUpf.append(String.format(Locale.US, "<V T='141'>%.0f</V>",v141));
					}
					deviceData.setBatteryVoltage(sb.toString());
					
					sUpf.append("\r\n");
					
			
					// 	battery capacity
					Float v1160 = (data[offset++] & 0xFF) * 1f;
					
					sb = new StringBuilder("");
					// "%%" prints a literal percent sign after the one-byte capacity value.
					sb.append(String.format(Locale.US, "%-14.0f %%", v1160));
					deviceData.setBatteryCapacity(sb.toString());
					
					sUpf.append(String.format(Locale.US, "<V T='1160'>%.0f</V>",v1160));
					sUpf.append("\r\n");
					
					// 	Battery Consumption
					Float v10105 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");
					if( v10105.isNaN() || v10105.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='10105'>NaN</V>");
					} else {
						sb.append(String.format(Locale.US, "%-14.0f uAh", v10105));
						sUpf.append(String.format(Locale.US, "<V T='10105'>%.0f</V>",v10105));
					}
					deviceData.setConsumption(sb.toString());
					
					sUpf.append("\r\n");
					
					// 	Charge Current
					Float v10114 = read_2float(data[offset++], data[offset++]);
					sb = new StringBuilder("");
					if( v10114.isNaN() || v10114.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='10114'>NaN</V>");
					} else {
						sb.append(String.format(Locale.US, "%-14.0f mA", v10114));
						sUpf.append(String.format(Locale.US, "<V T='10114'>%.0f</V>",v10114));
					}
					deviceData.setChargeCurrent(sb.toString());
					
					sUpf.append("\r\n");
					
					// 	Battery Operation 
					Float v1161 = read_2float(data[offset++], data[offset++]);
					
					sb = new StringBuilder("");
					if( v1161.isNaN() || v1161.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='1161'>NaN</V>");
					} else {
						sb.append(String.format(Locale.US, "%-14.0f h", v1161));
						sUpf.append(String.format(Locale.US, "<V T='1161'>%.0f</V>",v1161));
					}
					deviceData.setBatteryLife(sb.toString());
					
					sUpf.append("\r\n");
	
				}

				// The trailer is followed by one more CR LF, leaving a blank line at the end of
				// the record.
				sUpf.append(COMMON_BLE_DEVICE_TRAILER);
				sUpf.append("\r\n");
				
				/*
				 * 		Sending data to UI
				 */
				try {
					// Each send has its own try, so a failure toward the UI still lets the
					// file-service intent go out, and the buffer cleanup below still runs.
					sendDataIntentToUI(intent);
				} catch (Exception x) {
					
					Timber.d(x, ":Device Data generation error: sending data to UI");
					
				}
				
				/*
				 * 		Sending data to FileService
				 */
				try{
					// The file service receives the record text, the address, the trimmed name,
					// the measurement time in milliseconds, the serial, the type byte and the
					// protocol byte; the user serial is added only for type 8.
					Intent ftpIntent = new Intent(FtpService.ACTION_FTP_DATA_SEND); 
					ftpIntent.putExtra(EXTRA_DATA, sUpf.toString());
					ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_ADDRESS, address.trim());
					ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_NAME, gattName.trim());
					ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_MTIME, mt.getTime());
					ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_SERIALNO, serialNr); 
					
					if(itid == BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
						ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_USERSERIALNO, deviceData.getUserSerial().trim());
					}
					
					// Both the type and header byte 1 are passed as byte extras, not int.
					ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_DEVICETYPE, itid);
					ftpIntent.putExtra(BluetoothLeService.EXTRA_GATT_PROTOCOL_ID, deviceHeaderData[1]);
					
					sendDataToFileService(ftpIntent);
					
				} catch (Exception x) {
					
					Timber.d(x, ":Device Data generation error: send data to File service");
					
				}
				
				// Clearing after both sends keeps the same buffers from being decoded twice; a
				// repeat call then stops at the header check. Early returns and the outer catch
				// skip this step.
				deviceData.setHeader(null);
				deviceData.setExtraDataA(null);   
				deviceData.setExtraDataB(null);
				
				Timber.d(":Device Data generation ended");
		
				
		} catch (Exception x) {
			
			// Catches everything thrown above, including short-buffer index errors and null
			// strings; the record is then neither shown nor sent.
			Timber.d(x, "::Device Data generation error: ");
			
		}

	}
	/**
	 * addDevice and remove change mLeDevices and myLeSeries together, so index i in one list
	 * belongs to index i in the other.
	 */
	public class BleDeviceListAdapter extends BaseAdapter {
        /**
         * Chooses the detail or compact variant of every row on the next getView.
         */
        private boolean showDetails = false;
        /**
         * Devices in display order; position i here must match position i in myLeSeries, because
         * getView reads both with the same index.
         */
        private ArrayList<DeviceDataBLE> mLeDevices = new ArrayList<DeviceDataBLE>();
        /**
         * One series array per device, indexed by mActiveSeries; a row built without a matching
         * entry throws inside getView's try block and gets its view back unbound.
         */
        private ArrayList<LineGraphSeries[]> myLeSeries = new ArrayList<LineGraphSeries[]>();
        // Fake raw bytes values, generated from a random source
        double mLastRandom = 2.0;
        Random mRand = new Random();
        private LayoutInflater mInflator = DeviceControlActivity.this.getLayoutInflater();

        @SuppressWarnings("unused")
		public BleDeviceListAdapter() {
            super();
    		showDetails = false;
    		this.mLeDevices = new ArrayList<DeviceDataBLE>();
    		this.myLeSeries = new ArrayList<LineGraphSeries[]>();
            mInflator = DeviceControlActivity.this.getLayoutInflater();
        }
        
        public void getSelectedItem() {
        	
        }
        
        /**
         * A device is added only if it is not already listed (by equals), has a non-blank name,
         * and its trimmed name starts with one of the two prefixes, ignoring case. For example, "
         * alphae-17" becomes "alphae-17", which matches "alphae-", so it is added.
         */
        public void addDevice(DeviceDataBLE device) {
            if(mLeDevices.contains(device)) {
            	// the device is already listed
            } else if(device.getName() == null || (device.getName().trim().length() <= 0)) {
            	// the device does not have a reasonable name
            } else if(((device.getName().trim().toLowerCase().startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX.toLowerCase()) == false) &&
    				(device.getName().trim().toLowerCase().startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX.toLowerCase()) == false))) { 
            	// the scanned device does not start with "AlphaE-" or "GT-XL2-" so we don't add it!
            } else { // we add the device and its series to the list
            	mLeDevices.add(device);
				// Five series per device, one per SeriesTitles slot. updateGraphData fills them in
				// order: RN mean, dose, temperature, pressure and humidity.
				LineGraphSeries<DataPoint>[] lgsArray = (LineGraphSeries<DataPoint>[]) new LineGraphSeries[5];
            	for (int i = 0; i < lgsArray.length; i++) {
            		LineGraphSeries<DataPoint> ser = new LineGraphSeries<DataPoint>();
    				ser.setTitle(SeriesTitles[i]);
    				ser.setColor(Color.RED);
    				ser.setDrawDataPoints(true);
    				ser.setDataPointsRadius(3);
    				ser.setThickness(1);
    				ser.setOnDataPointTapListener(new OnDataPointTapListener() {
    					@Override
    					public void onTap(Series series, DataPointInterface dataPoint) {
    						// The x value is a millisecond time, formatted with the shared upf
    						// date format for the toast text.
    						long x = (long) dataPoint.getX();
    						float y = (float) dataPoint.getY();
    						
    						Toast.makeText(mySelf, 
    								series.getTitle()+": "+mUpfDateFormat.format(new Date(x))+" ==> "+y, 
    								Toast.LENGTH_LONG).show();
    					}
    				});
    				lgsArray[i] = ser;
    			}
            	myLeSeries.add(lgsArray);
            }
        }
       
        /**
         * Nothing happens while mMultitouch is false or the series array is missing or not five
         * long. The guard does not check i's range, so i must be a valid index in both lists.
         */
        public void updateGraphData(int i) {
        	if((mMultitouch != true) || (myLeSeries == null) || (myLeSeries.isEmpty() == true) || (myLeSeries.get(i) == null) || (myLeSeries.get(i).length != 5)) {
        		return;
        	}
        	DeviceDataBLE device = getDevice(i);
        	
        	// GraphView's appendData keeps at most mp (100) points per series and does not scroll
        	// to the end, since scroll is false.
        	int mp = 100;
        	boolean scroll = false;
        	
        	DataPoint dp = device.getRNMeanDataPoint();
       		LineGraphSeries<DataPoint> s = myLeSeries.get(i)[SERIES_RNMEAN];
        	try {
        		// Points with x of 1000 or less, such as a zero time, are treated as not yet set
        		// and skipped.
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        		dp = device.getDoseDataPoint();
        		s = myLeSeries.get(i)[SERIES_DOSE];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        	    dp = device.getTempDataPoint();
        	    s = myLeSeries.get(i)[SERIES_TEMP];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
               	dp = device.getPressureDataPoint();
               	s = myLeSeries.get(i)[SERIES_PRESSURE];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        		dp = device.getHumidityDataPoint(); 
        	    s = myLeSeries.get(i)[SERIES_HUMIDITY];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        		// Reached only if all five appends succeed; an exception skips this mark and is
        		// only logged.
        		device.setDataPointFetched();
        	} catch (Exception x) {
        		Timber.d(x, ":updateGraphData: Unexpected Error while creating device based DataPoint: ");
        	}
        }

		public void showDetails(boolean show) {
			showDetails = show;
			
		}
        
        public DeviceDataBLE getDevice(int position) {
            return mLeDevices.get(position);
        }
 
        public void clear() {
            mLeDevices.clear();
            myLeSeries.clear();
        }
        

		@Override
		public int getCount() {
			return mLeDevices.size();
		}
		
        /**
         * Returns false when i is at or past the end, leaving both lists unchanged. A negative i
         * passes this check.
         */
        public boolean remove(int i) {
        	boolean result = false;
            if(mLeDevices.isEmpty() || (mLeDevices.size() <= i)) {
            	result = false;
            } else {
            	mLeDevices.remove(i);
            	myLeSeries.remove(i);
            	result = true;
            }
            return result;
        }
       
        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }
 
        @Override
        public long getItemId(int i) {
            // The item id is simply the list position.
            return i;
        }

		public int getItemIndex(DeviceDataBLE device) {
			return mLeDevices.indexOf(device);
		}
				
		/**
		 * Compares trimmed addresses and returns the first match, or -1. A null address argument
		 * or a null device address would throw.
		 */
		public int getItemIndex(String address) {
			for (int i=0; i < mLeDevices.size();i++) {
				if (mLeDevices.get(i).getAddress().trim().equals(address.trim()))
				{
					return i;
				}
			}
			return -1;
		}

        
        /**
         * Renders x values as timestamps and y values with the shared US number format.
         */
        public class XAxisLabelFormatter extends DefaultLabelFormatter {
        	protected SimpleDateFormat mDateFormat;
        	
        	/**
        	 * The context argument is not stored; only the fixed day-month-year pattern is kept.
        	 */
        	public XAxisLabelFormatter (Context ctx){
        		this.mDateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        	}
        	
        	public XAxisLabelFormatter(Context ctx, SimpleDateFormat dateFormatArg){
        		mDateFormat=dateFormatArg;
        	}
        	
        	/**
        	 * x values are treated as epoch milliseconds and truncated to long, so 0.0 would
        	 * format as the start of the epoch.
        	 */
        	@Override
    		public String formatLabel(double value, boolean isValueX) {
        		if (isValueX) {
        			// show normal x values with TimeStamp
        			return this.mDateFormat.format(new Date((long)value));
        		} else {
        			return mNumberFormat.format(value);
        		}
    		}

        }
        
        /**Common click listener for the graph locks*/
        private class BorderClickListener implements CheckBox.OnCheckedChangeListener  {
        	
        	/**
        	 * Ignores changes when graphs are disabled; otherwise it re-applies the new state and
        	 * calls updateDeviceData so the rows are redrawn with the lock applied.
        	 */
        	public void onCheckedChanged(CompoundButton buttonView, boolean borderIsChecked) {
                	if (!mMultitouch) return;
                	if  (buttonView!=null) {
               			buttonView.setChecked(borderIsChecked);
               			updateDeviceData();
               		}
                }
        }

        /**
         * Builds or refreshes the row for position i. The device type comes from the name prefix:
         * first prefix gives code 40, second gives code 8, anything else returns the view
         * unchanged. A new holder is filled when view is null, otherwise the stored holder is
         * reused. Shared blocks then set visibility, RSSI, status, name, countdown bar and
         * readings. Any exception inside the try block is logged and the partly bound view
         * returned.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final DeviceDataBLE device;
            DeviceControlActivity.BleViewHolder viewHolder = null;
            
            String mDevName;
            String Unit="";
            
            // This lookup sits before the try block, so an index outside mLeDevices reaches the
            // caller instead of being caught below.
            device = mLeDevices.get(i);
            mDevName=device.getName();
            device.getAddress();

            try {
                // Stays -1 unless a prefix matches; a null name fails at the first startsWith and
                // is handled by the catch block.
                int refDevice=-1;
                if (mDevName.startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX))
                	refDevice=BluetoothLeService.ALPHA_E_CODE;
                else if (mDevName.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX))
                	refDevice=BluetoothLeService.GAMMA_TRACER_XL2_CODE;
                
                int mITid=device.getITid();
                // Unknown prefixes are reported through notifyUser with code 16 and the name.
                // A recycled view is then returned as it is; a fresh one is built and stays
                // hidden, since the list cannot lay out a null row.
                if (refDevice<0) notifyUser(ITID_ERROR, mDevName);
                
                if (refDevice<=-1 && view!=null) return view;
                
                
                // Only a fresh view, or one without a row holder, gets listeners, graph setup and
                // the first series; a recycled row takes the series and listeners of its new
                // position below.
                if (view==null || !(view.getTag() instanceof DeviceControlActivity.BleViewHolder)) {
                	view = mInflator.inflate(R.layout.gatt_services_characteristics, null);
                	viewHolder = new DeviceControlActivity.BleViewHolder();
                	viewHolder.deviceName = (TextView) view.findViewById(R.id.serialResult);
                	viewHolder.deviceMTime = (TextView) view.findViewById(R.id.mtimeResult);
                	viewHolder.deviceRnMean = (TextView) view.findViewById(R.id.rnmeanResult);
                	viewHolder.deviceTemp  = (TextView) view.findViewById(R.id.tempResult);
                	viewHolder.devicePressure = (TextView) view.findViewById(R.id.pressureResult);
                	viewHolder.deviceHumidity = (TextView) view.findViewById(R.id.humidityResult);
                	viewHolder.deviceDose = (TextView) view.findViewById(R.id.doseResult);
                	viewHolder.deviceState = (TextView) view.findViewById(R.id.actionMessages);
                	viewHolder.deviceRSSI = (TextView) view.findViewById(R.id.rssiMessageView);
                	viewHolder.deviceSeriesMin = (TextView) view.findViewById(R.id.minSeriesValue);
                	viewHolder.deviceSeriesMax = (TextView) view.findViewById(R.id.maxSeriesValue);
                    viewHolder.deviceGraph = (ImageButton ) view.findViewById(R.id.showGraph);
                    viewHolder.deviceGraphLockMin= (CheckBox) view.findViewById(R.id.lockButtonLeft);
                    viewHolder.deviceGraphLockMax= (CheckBox) view.findViewById(R.id.lockButtonRight);
                    viewHolder.speedSelect=(CheckBox) view.findViewById(R.id.SpeedCheckBox);
                    viewHolder.deviceTimeoutBar=(ProgressBar) view.findViewById(R.id.TimeoutBar);
                    viewHolder.graphView=(FrameLayout) view.findViewById(R.id.graphView);
                    
                    // Initial bar maximum from the configured timeout, divided by 1000; it is
                    // reset per refresh below once the device is connected.
                    viewHolder.deviceTimeoutBar.setMax((int) BluetoothLeService.getBleLost(BluetoothLeService.mBleTimeout)/1000);
                    viewHolder.deviceTimeoutBar.setVisibility(View.VISIBLE);

                    // A new listener is attached to each checkbox; both share the same behaviour
                    // and read nothing from the row.
                    viewHolder.deviceGraphLockMax.setOnCheckedChangeListener(new BorderClickListener());
                    viewHolder.deviceGraphLockMin.setOnCheckedChangeListener(new BorderClickListener());
                    viewHolder.speedSelect.setOnCheckedChangeListener(new SpeedClickListener (i));    	
                    viewHolder.graph = (GraphView) view.findViewById(R.id.graph);
                	// The graph button's listener captures the trimmed name, the position and this
                	// row's graph at build time.
                	viewHolder.deviceGraph.setOnClickListener(new GraphClickListener(device.getName().trim(),i, viewHolder.graph));
                    // x range is set by hand and y follows the data until the series title forces
                    // fixed y bounds on a later refresh.
                    viewHolder.graph.getViewport().setXAxisBoundsManual(true);
                    viewHolder.graph.getViewport().setYAxisBoundsManual(false);
                    // Starts with a one-second window from now (now to now+1000 ms), which the
                    // time labels then cover.
                    viewHolder.graph.getViewport().setMinX((new Date()).getTime()); 
                    viewHolder.graph.getViewport().setMaxX((new Date()).getTime()+1000); 
                    viewHolder.graph.getViewport().setScalable(true);
                    viewHolder.graph.getLegendRenderer().setVisible(true);
                	// One horizontal label plus three vertical ones, without rounding, keeps the
                	// long time label from crowding.
                	viewHolder.graph.getGridLabelRenderer().setLabelFormatter(new XAxisLabelFormatter(mySelf));
                	viewHolder.graph.getGridLabelRenderer().setNumHorizontalLabels(1);
                	viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                	viewHolder.graph.getGridLabelRenderer().setHumanRounding(false);
                	// Clears any series so the graph holds exactly one, the one later code reads
                	// with getSeries().get(0).
                	viewHolder.graph.removeAllSeries();
                	LineGraphSeries s=myLeSeries.get(i)[mActiveSeries];
                	viewHolder.graph.addSeries(s);

                	// Graph button and area follow the touch flag at build time; later refreshes
                	// may hide them again.
                	if(mMultitouch) {
                		viewHolder.deviceGraph.setVisibility(View.VISIBLE);
                		viewHolder.graphView.setVisibility(View.VISIBLE);
                	}else {
                		viewHolder.deviceGraph.setVisibility(View.GONE);
                		viewHolder.graphView.setVisibility(View.GONE);
                	}
               		// The speed checkbox starts hidden and disabled; later code only changes
               		// whether it is enabled.
               		viewHolder.speedSelect.setVisibility(View.GONE);
                	viewHolder.speedSelect.setEnabled(false);
                    // Tags record the list position; they are rewritten on reuse so they follow
                    // the row's current position.
                    viewHolder.deviceGraphLockMin.setTag(i);
               		viewHolder.deviceGraphLockMax.setTag(i);
               		viewHolder.gtTable=(TableLayout) view.findViewById(R.id.gammatracerTableLayout);
               		viewHolder.deviceDoseRate=(TextView) view.findViewById(R.id.doseRateTextView);
               		viewHolder.deviceDoseRateError=(TextView) view.findViewById(R.id.doseRateErrorTextView);
               		viewHolder.deviceDoseRateMean=(TextView) view.findViewById(R.id.doseRateMeanTextView);
               		viewHolder.deviceDoseRateCh1=(TextView) view.findViewById(R.id.doseRateCh1TextView);
               		viewHolder.deviceDoseRateCh2=(TextView) view.findViewById(R.id.doseRateCh2TextView);
               		viewHolder.deviceDoseRateCh3=(TextView) view.findViewById(R.id.doseRateCh3TextView);
               		viewHolder.deviceQA1=(TextView) view.findViewById(R.id.doseRateQa1TextView);
               		viewHolder.deviceQA2=(TextView) view.findViewById(R.id.doseRateQa2TextView);
               		viewHolder.deviceQA3=(TextView) view.findViewById(R.id.doseRateQa3TextView);
               		viewHolder.deviceQA5=(TextView) view.findViewById(R.id.doseRateQa5TextView);
               		viewHolder.deviceTemperature=(TextView) view.findViewById(R.id.gtTemperatureTextView);
               		viewHolder.deviceRain=(TextView) view.findViewById(R.id.gtRainTextView);
               		viewHolder.deviceEcho1=(TextView) view.findViewById(R.id.gtEcho1TextView);
               		viewHolder.deviceEcho3=(TextView) view.findViewById(R.id.gtEcho3TextView);
               		viewHolder.deviceGpsLat=(TextView) view.findViewById(R.id.gtGPSLatTextView);
               		viewHolder.deviceGpsLon=(TextView) view.findViewById(R.id.gtGPSLonTextView);
               		viewHolder.deviceGpsHeight=(TextView) view.findViewById(R.id.gtGPSHeightTextView);
               		viewHolder.deviceVbat=(TextView) view.findViewById(R.id.gtBatteryVoltageTextView);
               		viewHolder.deviceCapacityBat=(TextView) view.findViewById(R.id.gtBatteryCapacityTextView);
               		viewHolder.deviceConsumption=(TextView) view.findViewById(R.id.gtConsumptionTextView);
               		viewHolder.deviceChargeCurrent=(TextView) view.findViewById(R.id.gtChargeCurrentTextView);
               		viewHolder.deviceBatteryLife=(TextView) view.findViewById(R.id.gtBatteryLifeTextView);        		
               		// The second layout's table starts hidden and is shown only in its detail
               		// variant.
               		viewHolder.gtTable.setVisibility(View.GONE);
                	// Storing the holder on the view lets the reuse branch fetch it; the device
                	// also keeps it through setViewHolder.
                	view.setTag(viewHolder);
                	device.setViewHolder(viewHolder);
                	// Hidden until the visibility block below makes it visible for a recognised
                	// type.
                	view.setVisibility(View.GONE);

                	// Display name is upper-cased with the upper-cased prefix removed; the second
                	// type also appends two spaces and the user serial in angle brackets.
                	if (mDevName.startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX)) {
                    	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX.toUpperCase(), "").trim());
                    	viewHolder.speedSelect.setVisibility(View.GONE);
                	} else if (mDevName.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) {
                    	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX.toUpperCase(), "").trim().concat("  <"+device.getUserSerial()+">"));
                    	viewHolder.speedSelect.setVisibility(View.GONE);
                	}
                   	viewHolder.deviceName.setTextColor(Color.WHITE);
                   	viewHolder.deviceState.setText(getString(R.string.connecting));
                   	viewHolder.deviceState.setTextColor(Color.RED);
                } else if (i>-1) {
                    // Reuse path: the holder must have been stored on this view by the branch
                    // above.
                    viewHolder = (DeviceControlActivity.BleViewHolder) view.getTag();
                    if (!Integer.valueOf(i).equals(viewHolder.deviceGraphLockMin.getTag())) {
                        viewHolder.graph.removeAllSeries();
                        viewHolder.graph.addSeries(myLeSeries.get(i)[mActiveSeries]);
                        viewHolder.deviceGraph.setOnClickListener(new GraphClickListener(device.getName().trim(), i, viewHolder.graph));
                        viewHolder.speedSelect.setOnCheckedChangeListener(new SpeedClickListener(i));
                    }
                    viewHolder.deviceGraphLockMin.setTag(i);
                    viewHolder.deviceGraphLockMax.setTag(i);
                    // The graph is expected to hold at least one series, as added when the view
                    // was built; its title picks the y scaling.
                    viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    if (mMultitouch) {
                    	// scale the graph according to the series currently shown
                    	String name=viewHolder.graph.getSeries().get(0).getTitle();
                    	// Rn and dose series let y follow the data; the other three pin y to fixed
                    	// ranges and allow vertical scrolling.
                    	if (name.equals(SeriesTitles[SERIES_RNMEAN])) {
                    		Unit=viewHolder.deviceRnMean.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(false);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[SERIES_DOSE])) {
                    		Unit=viewHolder.deviceDose.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(false);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[SERIES_TEMP])) {
                    		Unit=viewHolder.deviceTemp.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(true);
                    		// With the defaults, temperature shows -5 to 40 and pressure 900 to
                    		// 1100.
                    		viewHolder.graph.getViewport().setMinY(mTmin);
                    		viewHolder.graph.getViewport().setMaxY(mTmax);
                    		viewHolder.graph.getViewport().setScrollableY(true);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[SERIES_PRESSURE])) {
                    		Unit=viewHolder.devicePressure.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(true);
                    		viewHolder.graph.getViewport().setMinY(mPmin);
                    		viewHolder.graph.getViewport().setMaxY(mPmax);
                    		viewHolder.graph.getViewport().setScrollableY(true);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[SERIES_HUMIDITY])) {
                    		Unit=viewHolder.deviceHumidity.getText().toString();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(true);
                    		// Humidity is always drawn on a fixed 0 to 100 scale.
                    		viewHolder.graph.getViewport().setMinY(0.0);
                    		viewHolder.graph.getViewport().setMaxY(100.0);
                    		viewHolder.graph.getViewport().setScrollableY(true);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else {
                    		// Also reached when SeriesTitles still holds null, since equals(null)
                    		// is false; y scaling is then left unchanged.
                    		Log.e(TAG, "No valid Graph Series Title found: "+name);
                    	}
                    	if (mMultitouch) {
                    		// The graph area shows only in detail mode and only when the device
                    		// has its graph switched on.
                    		viewHolder.graphView.setVisibility(showDetails && device.isShowGraph() ? View.VISIBLE : View.GONE);
                    	} else {
                    		viewHolder.graphView.setVisibility(View.GONE);
                    	}
                    	// A checked lock pins that edge of the x range to the matching edge of the
                    	// full data range, as the viewport's complete-range query reports it.
                    	if (viewHolder.deviceGraphLockMin.isChecked()) {
                    		viewHolder.graph.getViewport().setMinX(viewHolder.graph.getViewport().getMinX(true));
                    	}
                    	if (viewHolder.deviceGraphLockMax.isChecked()) {
                    		viewHolder.graph.getViewport().setMaxX(viewHolder.graph.getViewport().getMaxX(true));
                    	}
                    	// keep only the unit (last word) of the displayed value
                    	String[] parts=Unit.split(" ");
                    	// Example: "23.4 °C" splits into two parts and yields "°C"; a single word
                    	// such as "--" yields "...". Outside this branch Unit stays empty.
                    	if (parts.length>1) {
                    		Unit=parts[parts.length-1].trim();
                    	} else {
                    		Unit="...";
                    	}
                    }
                }

                // refDevice is 40 or 8 whenever this runs, because unknown types returned earlier,
                // so the view is always made visible here.
                if (viewHolder!=null && refDevice>-1) {
            		if (refDevice==BluetoothLeService.ALPHA_E_CODE || refDevice==BluetoothLeService.GAMMA_TRACER_XL2_CODE) view.setVisibility(View.VISIBLE);
                	// Detail variant for code 40 shows all five reading fields with a medium dose
                	// text; for code 8 it shows the cycle text, a large dose text and the full
                	// table.
                	if (showDetails) {
                  		if (refDevice==BluetoothLeService.ALPHA_E_CODE) {
                   			viewHolder.gtTable.setVisibility(View.GONE);
                   			viewHolder.deviceRnMean.setVisibility(View.VISIBLE);
                   			viewHolder.deviceTemp.setVisibility(View.VISIBLE);
                   			viewHolder.devicePressure.setVisibility(View.VISIBLE);
                   			viewHolder.deviceHumidity.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Medium);
                   			if(mMultitouch) viewHolder.deviceGraph.setVisibility(View.VISIBLE);
                       	}else if (refDevice==BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
                   			viewHolder.deviceTemp.setText(R.string.cycleResultText);
                   			viewHolder.deviceTemp.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setText("Dose rate: ");
                   			viewHolder.deviceDose.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Large);
                   			viewHolder.gtTable.setVisibility(View.VISIBLE);
                   			viewHolder.devicePressure.setVisibility(View.GONE);
                   			viewHolder.deviceHumidity.setVisibility(View.GONE);
                   			viewHolder.deviceRnMean.setVisibility(View.GONE);
                   			if(mMultitouch) viewHolder.deviceGraph.setVisibility(View.VISIBLE);
                   		}
                	}else {
                   		// Compact variant for code 40 keeps only the Rn mean line; for code 8 it
                   		// keeps cycle, temperature and the dose-rate line with the table hidden.
                   		if (refDevice==BluetoothLeService.ALPHA_E_CODE) {
                   			viewHolder.deviceRnMean.setVisibility(View.VISIBLE);
                   			viewHolder.gtTable.setVisibility(View.GONE);
                   			viewHolder.deviceTemp.setVisibility(View.GONE);
                   			viewHolder.deviceTemperature.setVisibility(View.GONE);
                   			viewHolder.devicePressure.setVisibility(View.GONE);
                   			viewHolder.deviceHumidity.setVisibility(View.GONE);
                   			viewHolder.deviceDose.setVisibility(View.GONE);
                   			viewHolder.deviceGraph.setVisibility(View.GONE);
                  		}else if (refDevice==BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
                   			viewHolder.deviceTemp.setText(R.string.cycleResultText);
                   			viewHolder.deviceTemp.setVisibility(View.VISIBLE);
                   			viewHolder.deviceTemperature.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setText(R.string.doserateResultText);
                   			viewHolder.deviceDose.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Large);
                   			viewHolder.devicePressure.setVisibility(View.GONE);
                   			viewHolder.deviceHumidity.setVisibility(View.GONE);
                   			viewHolder.deviceRnMean.setVisibility(View.GONE);
                   			viewHolder.deviceGraph.setVisibility(View.GONE);
                   			viewHolder.gtTable.setVisibility(View.GONE);
                   		}
                   	}
                }

                int result;
                if (viewHolder!=null && i>-1) {
	            	// Signal colour bands: -80 or above green, -86 to -81 yellow, -90 to -87 cyan,
	            	// below -90 red; for example -83 gives yellow and -95 red.
	            	result=device.getRssi();
	            	viewHolder.deviceRSSI.setText("RSSI: "+result+"dB");
	            	if (result>=-80) {
	            		viewHolder.deviceRSSI.setTextColor(Color.GREEN);
	            	}else if (result >=-86) {
	            		viewHolder.deviceRSSI.setTextColor(Color.YELLOW);
	            	}else if (result>=-90) {
	            		viewHolder.deviceRSSI.setTextColor(Color.CYAN);
	            	}else {
	            		viewHolder.deviceRSSI.setTextColor(Color.RED);
	            	}
	
	            	// Status checks run in priority order, so a lost device shows lost even when
	            	// other flags are also set.
	            	int errorCount=device.getLastDisconnectErrorCount();
	            	if (device.isLost()){ 
	            		viewHolder.deviceState.setText("lost:reconnect disabled");
	            		viewHolder.deviceState.setTextColor(Color.RED);
	            	}else if (device.isReceivingData()) {
	            		viewHolder.deviceState.setText(getString(R.string.ok));
	            		viewHolder.deviceState.setTextColor(Color.GREEN);
	            	}else if (device.isGatt()) {
	            		viewHolder.deviceState.setText(getString(R.string.discovered));
	            		viewHolder.deviceState.setTextColor(Color.YELLOW);
	            	}else if (device.isConnected()) {
	            		viewHolder.deviceState.setText(getString(R.string.discovering));
	            		viewHolder.deviceState.setTextColor(Color.CYAN);
	            	}else if (device.isReconnecting()){
	            		// The error count is appended only when positive; a count of 3 adds "( 3
	            		// )", and zero adds nothing.
	            		viewHolder.deviceState.setText(getString(R.string.reconnecting)+(errorCount>0?"( "+errorCount+" )":""));
	           			viewHolder.deviceState.setTextColor(Color.RED);
	            	}else if (device.isConnecting()) {
	            		viewHolder.deviceState.setText(getString(R.string.connecting)+(errorCount>0?"( "+errorCount+" )":""));
	            		viewHolder.deviceState.setTextColor(Color.RED);
	            	}else if (mITid>-1) {
            			// A device with a non-negative ITid that matched none of the flags above
            			// is labelled lost rather than linking.
            			viewHolder.deviceState.setText(getString(R.string.lost)+(errorCount>0?"( "+errorCount+" )":""));
            			viewHolder.deviceState.setTextColor(Color.RED);
	            	}else {
	            		viewHolder.deviceState.setText(getString(R.string.linking)+(errorCount>0?"( "+errorCount+" )":""));
	            		viewHolder.deviceState.setTextColor(Color.RED);
	            	}
	            	
	            	// clearAnimation first means a new packet restarts the blink instead of
	            	// stacking animations.
	            	if (device.isTriggerPacketAnimation()) {
	            		viewHolder.deviceMTime.clearAnimation();
	
	            		// Fades from 25% to full opacity in 600 ms and back; restrictDuration caps
	            		// the infinite repeat at 6000 ms, about ten 600 ms passes.
	            		AlphaAnimation fadingAnimation= new AlphaAnimation(0.25f, 1f);
	            		fadingAnimation.setDuration(600);
	            		fadingAnimation.setStartOffset(20);
	            		fadingAnimation.setRepeatMode(Animation.REVERSE);
	            		fadingAnimation.setRepeatCount(Animation.INFINITE);
	            		fadingAnimation.restrictDuration(6000L);
	            		viewHolder.deviceMTime.startAnimation(fadingAnimation);
	            	}
	
	            	// Re-applies the display name on every refresh, so a reused row always shows
	            	// the current device's name.
	            	if (refDevice==BluetoothLeService.ALPHA_E_CODE) {
	                	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX.toUpperCase(),"").trim());
	                	viewHolder.speedSelect.setVisibility(View.GONE);
	            	}else if (refDevice==BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
		            	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX.toUpperCase(),"").trim().concat("  <"+device.getUserSerial()+">"));
		            	viewHolder.speedSelect.setVisibility(View.GONE);
		            	// isSpeedSwitch returns a Boolean; the null check comes first so unboxing
		            	// for the negation cannot fail.
		            	if (device.isSpeedSwitch()!=null && !device.isSpeedSwitch()) {
		            		viewHolder.speedSelect.setEnabled(true);
		            	} else{
		            		viewHolder.speedSelect.setEnabled(false);
		            	}
		            	// 0xff is tested before the greater-than-zero case, so 255 shows red and
		            	// not yellow; 0 shows green.
		            	if (device.getFastMode()==0xff) {
		            		viewHolder.deviceName.setTextColor(Color.RED);
		            	} else if (device.getFastMode()>0) {
		            		viewHolder.deviceName.setTextColor(Color.YELLOW);
		            	} else {
		            		viewHolder.deviceName.setTextColor(Color.GREEN);
		            	}
		            	// Bar colour reflects link security: encrypted green, else bonded yellow,
		            	// else red.
		            	if (device.isEncrypted()) {
		            		viewHolder.deviceTimeoutBar.getProgressDrawable().setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN);
		            	}else if (device.isBonded()) {
		            		viewHolder.deviceTimeoutBar.getProgressDrawable().setColorFilter(Color.YELLOW, android.graphics.PorterDuff.Mode.SRC_IN);
		            	} else {
		            		viewHolder.deviceTimeoutBar.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
		            	}
	            	} else {
		            	// For a recognised type this branch is not taken, but it falls back to
		            	// prefix checks and a white name.
		            	if (mDevName.startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX)) {
			            	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX.toUpperCase(),"").trim());
			            	viewHolder.speedSelect.setVisibility(View.GONE);
		            	}else if (mDevName.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) {
			            	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX.toUpperCase(),"").trim().concat("  <"+device.getUserSerial()+">"));
			            	viewHolder.speedSelect.setVisibility(View.GONE);
		            	}
		            	viewHolder.deviceName.setTextColor(Color.WHITE);
	            	}

	            	long timeOutOriginal=0L;
	            	// The bar counts down the time left before the device is treated as lost,
	            	// based on its last cycle while connected; a device that is not connected gets
	            	// a full bar.
	            	if (device.isConnected()) {
	            		timeOutOriginal=device.getLastCycle();
	            		// The cycle is multiplied by 1000 before comparison; a cycle below
	            		// minCycle falls back to the configured timeout so the bar keeps its upper
	            		// limit.
	            		if (timeOutOriginal*1000 < BluetoothLeService.minCycle) { // keep the BLE timeout value drawn with max. limit
	            			timeOutOriginal = BluetoothLeService.getBleLost(BluetoothLeService.mBleTimeout)/1000;
	            		}else {
	            			timeOutOriginal = BluetoothLeService.getBleLost(timeOutOriginal*1000)/1000;
	            		}
	            		viewHolder.deviceTimeoutBar.setMax((int) timeOutOriginal);
	                	// Elapsed time since the last traffic, divided by 1000. Example: maximum
	                	// 30 and 12 elapsed gives progress 18; 40 elapsed exceeds 30 and gives 0.
	                	long actual= (new Date().getTime()-device.getLastTraffic())/1000;
	                	if(actual > timeOutOriginal) {
	                		viewHolder.deviceTimeoutBar.setProgress(0);
	                	}else {
	                		actual=timeOutOriginal-actual;
	                		viewHolder.deviceTimeoutBar.setProgress((int) actual);
	                	}
	            	}else {
	            		viewHolder.deviceTimeoutBar.setProgress(viewHolder.deviceTimeoutBar.getMax());
	            	}
	
	            	// Code 40 fills the five basic fields; code 8 reuses the temperature field for
	            	// the cycle and fills the table fields with the rest.
	            	if (refDevice==BluetoothLeService.ALPHA_E_CODE) {
	               		viewHolder.deviceMTime.setText(device.getMTime());
	               		viewHolder.deviceRnMean.setText(device.getRNMean());
	               		viewHolder.deviceTemp.setText(device.getTemp());
	               		viewHolder.devicePressure.setText(device.getPressure());
	               		viewHolder.deviceHumidity.setText(device.getHumidity());
	               		viewHolder.deviceDose.setText(device.getDose());
	               	}else if (refDevice==BluetoothLeService.GAMMA_TRACER_XL2_CODE) {
	               		viewHolder.deviceMTime.setText(device.getMTime());
	               		viewHolder.deviceTemp.setText(device.getCycle());
	               		viewHolder.deviceTemperature.setText(device.getTemp());
	               		viewHolder.deviceDose.setText(device.getDose());
	               		viewHolder.deviceDoseRate.setText(device.getDoseRate());
	               		viewHolder.deviceDoseRateError.setText(device.getDoseRateError());
	               		viewHolder.deviceDoseRateMean.setText(device.getDoseRateMean());
	               		viewHolder.deviceDoseRateCh1.setText(device.getDoseRateCH1());
	               		viewHolder.deviceDoseRateCh2.setText(device.getDoseRateCH2());
	               		viewHolder.deviceDoseRateCh3.setText(device.getDoseRateCH3());
	               		viewHolder.deviceQA1.setText(device.getQA1());
	               		viewHolder.deviceQA2.setText(device.getQA2());
	               		viewHolder.deviceQA3.setText(device.getQA3());
	               		viewHolder.deviceQA5.setText(device.getQA5());
	               		viewHolder.deviceRain.setText(device.getRain());
	               		viewHolder.deviceEcho1.setText(device.getEcho1());
	               		viewHolder.deviceEcho3.setText(device.getEcho3());
	               		viewHolder.deviceGpsLat.setText(device.getGPSLat());
	               		viewHolder.deviceGpsLon.setText(device.getGPSLon());
	               		viewHolder.deviceGpsHeight.setText(device.getGPSHeight());
	               		viewHolder.deviceVbat.setText(device.getBatteryVoltage());
	               		viewHolder.deviceCapacityBat.setText(device.getBatteryCapacity());
	               		viewHolder.deviceConsumption.setText(device.getConsumption());
	               		viewHolder.deviceChargeCurrent.setText(device.getChargeCurrent());
	               		viewHolder.deviceBatteryLife.setText(device.getBatteryLife());
	               	}
	               	// Min and max of the graphed series, in the US number format, followed by the
	               	// unit found above or an empty string.
	               	viewHolder.deviceSeriesMin.setText(mNumberFormat.format(viewHolder.graph.getSeries().get(0).getLowestValueY())+" "+Unit); 
	               	viewHolder.deviceSeriesMax.setText(mNumberFormat.format(viewHolder.graph.getSeries().get(0).getHighestValueY())+" "+Unit); 
                }else {
                	// Fallback when no holder exists or the position is negative: every reading
                	// shows "--" and the status shows unknown in red.
                	if (viewHolder!=null) {
                		viewHolder.deviceRSSI.setText("RSSI: ??? dB");
                		viewHolder.deviceState.setText(R.string.com_status_unknown);
                		viewHolder.deviceState.setTextColor(Color.RED);
                		// The placeholder name depends on the sign of refDevice.
                		viewHolder.deviceName.setText(refDevice<0?"??? INVALID ITid !! ???":"########");
                		viewHolder.deviceMTime.setText("--");
                		viewHolder.deviceRnMean.setText("--");
                		viewHolder.deviceTemp.setText("--");
                		viewHolder.devicePressure.setText("--");
                		viewHolder.deviceHumidity.setText("--");
                		viewHolder.deviceDose.setText("--");
                		viewHolder.deviceSeriesMin.setText("--");
                		viewHolder.deviceSeriesMax.setText("--");
                		}
                }

                return view;
            } catch (Exception x) {
                // Logged as an error through Timber; the view is returned in whatever state
                // binding reached, or an empty one when none was made yet.
                Timber.e(x, ":getView: Unexpected Error while creating device based View: ");
                return view != null ? view : new View(mContext);
            }
        }

        private double getRandom() {
            return mLastRandom += mRand.nextDouble() * 0.5 - 0.25;
        }

        private class GraphClickListener implements  View.OnClickListener {
            private String dn = null;
            private int id = -1;
            private GraphView graph = null;

            public GraphClickListener(String d, int Id, GraphView s) {
                dn = d;
                id = Id;
                graph = s;
            }

            @Override
            public void onClick(final View v) {
                try {
                    if ((mMultitouch)  && id >= 0) {
                        DeviceDataBLE ble = mLeDevices.get(id);
                        if (ble != null && graph != null) {
                            graph.removeAllSeries();
                            LineGraphSeries series = myLeSeries.get(id)[mActiveSeries];
                            graph.addSeries(series);
                            ble.setShowGraph(!ble.isShowGraph());
                            updateDeviceData();
                        }
                    }
                } catch (Exception x) {
                    Timber.d(x, ":GraphClichListener:onClick: Unexpected Error : ");
                }
            }
        }

        private class SpeedClickListener implements CompoundButton.OnCheckedChangeListener {
            String mAddress, mName;
            int id;

            public SpeedClickListener(int Id) {
                id = Id;
            }

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                try {
                    if (id >= 0) {
                        DeviceDataBLE ble = mLeDevices.get(id);
                        if (ble != null) {
                            mAddress = ble.getAddress();
                            mName = ble.getName();
                            //noinspection PointlessBooleanExpression
                            if (mName.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX) && (ble.isSpeedSwitch() != null && ble.isSpeedSwitch() == false)) {
                                view.setChecked(checked);
                                boolean ok = mBluetoothLeService .writeSpeedToCommand(mAddress, (checked ? BluetoothLeService.GAMMA_TRACER_XL2_SPPFASTMODE : BluetoothLeService.GAMMA_TRACER_XL2_SLOWMODE));
                                ble.setSpeedSwitch(ok);
                                if (ok)
                                    Timber.d(":onCheckChanged: " + mName + " , switch BLE speed to: " + (checked ? "FAST" : "SLOW"));
                                else
                                    Timber.d(":onCheckChanged: " + mName + " , switch BLE speed failed");
                            }
                        }
                    }
                } catch (Exception x) {
                    Timber.d(x, ":SpeedClickListener:onCheckChanged: Unexpected Error while setting up DeveiceList: ");
                }
            }
        }
	}

	/**
	 * Only UPDATE_DATA and REFRESH_DATA actions are rebroadcast, as a clone of the intent. Any
	 * other action is only logged.
	 */
	private void sendDataIntentToUI(Intent data) {
    	if (data == null) {
    	Timber.e("::Send data to UI: Intent was undefined (null)");
    		return;
    	}
    	
       	if (BluetoothLeService.ACTION_UPDATE_DATA.equals(data.getAction()) || BluetoothLeService.ACTION_REFRESH_DATA.equals(data.getAction())) {
            		this.sendBroadcast((Intent) data.clone());
        } else {
        	Timber.d(":Send data to UI: Intent was of wrong type: " + data.getAction());
        }
	}
	
	/**
	 * Validates the intent's extras, builds a file name and a per-name folder, and writes the
	 * EXTRA_DATA text into that file. It then makes sure the address's folder from myFolderTable
	 * has a .nomedia file before calling rescanFolder.
	 */
	private void sendDataToStorage(Intent data) {
		if (data == null) {
        	Timber.d(":Send data to file: Intent was undefined (null)");
    		return;
    	}
		
       	if (FtpService.ACTION_FTP_DATA_SEND.equals(data.getAction())) {
       		String sUpf = data.getStringExtra(EXTRA_DATA);
       		String mAddress = StringUtils.trim(data.getStringExtra(BluetoothLeService.EXTRA_GATT_ADDRESS));
       		String mName = StringUtils.trim(data.getStringExtra(BluetoothLeService.EXTRA_GATT_NAME));
       		// When the time extra is missing, the fallback is 1 January 2000, through the deprecated
       		// Date(year, month, day) constructor. Its year counts from 1900 and its month from zero.
       		Date mt = new Date(data.getLongExtra(BluetoothLeService.EXTRA_GATT_MTIME, (new Date(2000 - 1900, 0, 1)).getTime()));
       		String serialNo = StringUtils.trim(data.getStringExtra(BluetoothLeService.EXTRA_GATT_SERIALNO));
       		byte mHeaderTypeID = data.getByteExtra(BluetoothLeService.EXTRA_GATT_DEVICETYPE, (byte)0x0);
       		byte mHeaderProtocolID = data.getByteExtra(BluetoothLeService.EXTRA_GATT_PROTOCOL_ID, (byte) 0x0);
       		if (mHeaderTypeID == BluetoothLeService.GAMMA_TRACER_XL2_CODE)
       		{
       			StringUtils.trim(data.getStringExtra(BluetoothLeService.EXTRA_GATT_USERSERIALNO));
       		}
       		File dataFileLog = null;
       		
	        // Any empty field or other device type logs an error, and nothing is written.
	        if (((sUpf == null) || sUpf.isEmpty())  ||
	        	(mAddress == null) || mAddress.isEmpty() ||
	        	(serialNo == null) || (serialNo.isEmpty()) ||
	        	(mName == null) || (mName.trim().isEmpty())||
	        	((mHeaderTypeID != BluetoothLeService.ALPHA_E_CODE) && (mHeaderTypeID != BluetoothLeService.GAMMA_TRACER_XL2_CODE))) { // only Alpha-E and Gamma-T XL2 data are stored
        		Timber.e(":Send data to file: Intent contained irregular entries (address or other content)");
	        } else {
				OutputStreamWriter myOutWriter = null;
				String mFileName = null;
					
		        // getNewFileNames must give a non-empty name, otherwise no file is opened.
		        if (((mFileName = getNewFileNames(mt, serialNo, mHeaderTypeID, mHeaderProtocolID)) != null) && (!(mFileName.isEmpty()))) {
		        	try {
		        		if (isExternalStorageWritable() != true) {
		        			Timber.e(":ERROR: external storage is not writable!");
		        		} else {
		        			File dataPath = getLogStorageDir(DEVICE_HOME, mName.trim());
		        			
		        			if (dataPath == null) {
		        				Timber.e(":File stream not created: Data Path Name creation failed :: invalid (null)");
		        			} else {
		        				dataFileLog = new File(dataPath, mFileName);
		        				
			        			// The folder is created before the stream opens, because
			        			// FileOutputStream needs an existing parent directory.
			        			if (dataPath.exists()!=true) {
			        				dataPath.mkdirs();
			        			}
			        			
			        			FileOutputStream fOut = null;
			        			        			
			        			try {
			        				// The default FileOutputStream mode replaces any existing file
			        				// of the same name rather than appending.
			        				fOut = new FileOutputStream(dataFileLog);
			        				myOutWriter = new OutputStreamWriter(fOut);
			        			} catch(Exception x) {
			        				ShowDialog(LOGFILE_ERROR, 0);
			        				// If the constructor failed, fOut is still null, so close
			        				// throws and the inner catch logs it.
			        				try {
			                			fOut.close();
			                			Timber.d(x, ":File stream not created: "+dataFileLog.getPath()+" :: ");
			        				} catch (Exception y) {
			        					Timber.e(y, ":File stream not created: "+dataFileLog.getPath()+" :: ");
			        				}
			        			}
		        			}
		        		}
		        	} catch (Exception xx) {
		        		ShowDialog(LOGFILE_ERROR, 0);
		        		Timber.d(xx, ":ERROR: log storage dir problems for Devicename: "+mName+" :: ");
		        		dataFileLog = null;
		        		myOutWriter = null;
		        	}
		        } else {
		        	Timber.e(":File name not created: for Devicename: ");		        	
		        }
		        
		        // myOutWriter is non-null only when the file was opened, so this is the single
		        // check that decides whether anything is written.
		        if (myOutWriter != null) {
					try {
						myOutWriter.append(sUpf);
						Timber.i("File written to Directory: "+dataFileLog.getPath());
					} catch (Exception x) {
						ShowDialog(LOGFILE_ERROR, 0);
						Timber.d(x, ":ERROR: Filecontent (upf) not written:"+dataFileLog.getPath()+" :: ");
					}
				} else {
					Timber.w("File NOT written to Directory for DeviveName: "+mName);
				}

				// Flushing before close pushes the buffered text to the file; a failed flush is
				// reported like a failed write, and the file is closed either way. Close errors
				// are ignored.
				if (myOutWriter != null) {
					try {
						myOutWriter.flush();
					} catch (IOException e) {
						ShowDialog(LOGFILE_ERROR, 0);
						Timber.e(e, ":ERROR: Filecontent (upf) not flushed:"+dataFileLog.getPath()+" :: ");
					}
					try {
						myOutWriter.close();
					} catch (IOException e) {}
				}
				
				if (myFolderTable != null) {
					String path = myFolderTable.get(mAddress);
					if (path != null) {
						path = path.trim();
						// A separator is added only when needed, so "/a/b" and "/a/b/" both give
						// "/a/b/.nomedia".
						String path1 = path + ((path.endsWith(File.separator)==true) ? "" : File.separator) +NOMEDIA;
				    	try {
							File f = new File(path1);
							if (f.exists()==true && f.isFile()==true) {
								rescanFolder(myFolderTable.get(mAddress).trim());
							} else {
								File f1 = new File(path1);
								// createNewFile returns false when the file already exists, in
								// which case no rescan happens here.
								if (f1.createNewFile()==true) {
									rescanFolder(myFolderTable.get(mAddress).trim());
								}
							}
						} catch (IOException xx) {
							Timber.d(String.format("ERROR: could not create .nomedia file : %s : for Devicename: %s", path1, mName));
						}
					} else {
						Timber.d(String.format("ERROR: could not create .nomedia file : path for Devicename: %s was 'null'", mName));
					}
				}
			}
        } else {
        	Timber.d(":Send data to file: Intent was of wrong type");
        }
	}
    
    @SuppressLint("UseSparseArrays")
	private class DataOperatorThread extends Thread {
        private volatile int threadState = THREAD_WAIT;
		public Handler mDataMessageHandler;

		public void run() {
    		Timber.d(":We start DataOperatorThread.run()");
        	
    		try {
                Looper.prepare();

                // we let the thread handle incoming messages on a continuous base while looping (blocking) for new messages.

                mDataMessageHandler = new Handler() {
                	public void handleMessage(Message msg) {
                    	// Code 5 hands the intent to sendDataIntentToUIandFtp and code 6 only
                    	// rebroadcasts it. Code -1 and unknown codes are dropped, and the loop
                    	// keeps running.
                    	if (msg.arg1 == THREAD_UPDATE_DATA) {
                    		sendDataIntentToUIandFtp((Intent) msg.obj);	
                    	} else if (msg.arg1 == THREAD_REFRESH_DATA) {
                    		sendDataIntentToUI((Intent)msg.obj);	
                    	} else if (msg.arg1 == THREAD_STOP) {
                    		// this is the exit, we end currently here by doing nothing
                    	}
                    }
                };

                Looper.loop();
    		} catch (Throwable x) {
    			Timber.d(x, ":Data Looper stopped due to an error: ");
    		}
        }        

        /**
         * Posts only while mBluetoothLeService is set, and sends no intent. doExtendedActions
         * instead checks mFtpConnectionService.
         */
        synchronized public void doActions(
        		int action){
        	if(mBluetoothLeService!=null) {
        		Message msg=Message.obtain();
        		msg.arg1=action;
        		mDataMessageHandler.sendMessage(msg);
        	}
        }

        synchronized public void doExtendedActions(
        		int action, 
        		Intent intent){
        	if(mFtpConnectionService!=null) {
        		Message msg=Message.obtain();
        		msg.arg1=action;
        		msg.obj=intent;
        		mDataMessageHandler.sendMessage(msg);
        	}
        }
    }

    @SuppressLint("UseSparseArrays")
	private class FtpOperatorThread extends Thread {
        private volatile int threadState = THREAD_WAIT;
		public Handler mFtpMessageHandler;
		
		public void run() {
    		Timber.d(":We start FtpOperatorThread.run()");
    		
    		try {
                Looper.prepare();

                // we let the thread handle incoming messages on a continuous base while looping (blocking) for new messages.

                mFtpMessageHandler = new Handler() {
                	public void handleMessage(Message msg) {
                        // mFtpConnectionService is checked again when the message is handled,
                        // because it may have been cleared after the message was posted.
                        if((mFtpConnectionService!=null) && (msg.arg1 == THREAD_SEND_DATA)) {
                        	sendDataToStorage((Intent) msg.obj);
                        } else if (msg.arg1 == THREAD_STOP) {
                    		// this is the exit, we end currently here by doing nothing
                    	} 
                    }
                };

                Looper.loop();
    		} catch (Throwable x) {
    			Timber.d(x, ":Ftp Looper stopped due to an error: ");
    		}
        }

		/**
		 * No intent is attached, so code 3 sent this way reaches sendDataToStorage with null,
		 * which logs and returns.
		 */
		synchronized public void doActions(
        		int action){
        	if(mFtpConnectionService!=null) {
        		Message msg=Message.obtain();
        		msg.arg1=action;
        		mFtpMessageHandler.sendMessage(msg);
        	}
        }

        synchronized public void doExtendedActions(
        		int action, 
        		Intent intent){
        	if(mFtpConnectionService!=null) {
        		Message msg=Message.obtain();
        		msg.arg1=action;
        		msg.obj=intent;
        		mFtpMessageHandler.sendMessage(msg);
        	}
        }      
    }

    // Some holder class to speed up rendering of Data...
    public static class BleViewHolder {
        ImageButton deviceGraph;
        CheckBox deviceGraphLockMax;
        CheckBox deviceGraphLockMin;
        TableLayout gtTable;
        TextView deviceName;
        TextView deviceState;
        TextView deviceChargeCurrent;
        TextView deviceCapacityBat;
        TextView deviceBatteryLife;
        TextView deviceConsumption;
        TextView deviceVbat;
        TextView deviceRSSI;
        TextView deviceTemperature;
        TextView devicePressure;
        TextView deviceHumidity;
        TextView deviceDoseRate;
        TextView deviceDoseRateError;
        TextView deviceDoseRateMean;
        TextView deviceDoseRateCh1;
        TextView deviceDoseRateCh2;
        TextView deviceDoseRateCh3;
        TextView deviceDose;
        TextView deviceTemp;
        TextView deviceMTime;
        TextView deviceRain;
        TextView deviceGpsLon;
        TextView deviceGpsLat;
        TextView deviceGpsHeight;
        TextView deviceSeriesMax;
        TextView deviceSeriesMin;
        TextView deviceRnMean;
        CheckBox speedSelect;
        FrameLayout graphView;
        GraphView graph;
        TextView deviceEcho1;
        TextView deviceEcho3;
        TextView deviceQA1;
        TextView deviceQA2;
        TextView deviceQA3;
        TextView deviceQA5;
        ProgressBar deviceTimeoutBar;
    }

    public class PreferenceHandler {
        private SharedPreferences.Editor editor;
        private SharedPreferences preferences;

        public PreferenceHandler(Context myContext) {
            preferences = myContext.getSharedPreferences("BLE_Device_data", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }

        private void savePreferences(String key, String value) {
            editor.putString(key, value);
            editor.commit();
        }

        public String getPreferenceString(String KEY) {
            return preferences.getString(KEY, "");
        }
    }

    public class BluetoothPairingBroadcastReceiver extends BroadcastReceiver {
        private Context mContext = null;

        public BluetoothPairingBroadcastReceiver() {
        }

        public BluetoothPairingBroadcastReceiver(Context c) {
            mContext = c;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] pin = new byte[]{};

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                try {
                    BluetoothDevice BleDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

                    int index = mBleDeviceListAdapter.getItemIndex(BleDev.getAddress());
                    // A device that is not listed has no data, so the check below logs it.
                    DeviceDataBLE BleData = index < 0 ? null : (DeviceDataBLE) mBleDeviceListAdapter.getItem(index);
                    String mName = BleData == null ? null : BleData.getName();
                    String mAddress = BleData == null ? null : BleData.getAddress();

                    if (BleData != null && mAddress != null && mAddress.length() > 0) {
                        if (mName == null || mName.isEmpty()) mName = "unknown Address";
                        if (BleData.isBonded()) {
                            Timber.d(":PairingRequestRecevier: request to set pairing type PIN while already in 'bonded' state: " + type + " for : " + mName);
                            abortBroadcast();
                        } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                            int key = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                            pin = ("" + key).getBytes("UTF-8");
                            BleDev.setPin(pin);
                            // Confirmed only once the user has seen the same passkey on the meter.
                            new AlertDialog.Builder(DeviceControlActivity.this)
                                    .setTitle(mName)
                                    .setMessage(getString(R.string.pairing_passkey, String.format(Locale.US, "%06d", key)))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                BleDev.setPairingConfirmation(true);
                                                BleData.setEncrypted(true);
                                                ServiceDiscoveryRunner mServicerunner = new ServiceDiscoveryRunner(mAddress);
                                                new Handler().postDelayed(mServicerunner, SERVICE_DELAY);
                                            } catch (Exception x) {
                                                Timber.d(x, ":PairingRequestRecevier: PASSKEY CONFIRMATION : ");
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                BleDev.setPairingConfirmation(false);
                                            } catch (Exception x) {
                                                Timber.d(x, ":PairingRequestRecevier: PASSKEY CONFIRMATION : ");
                                            }
                                        }
                                    })
                                    .show();
                            abortBroadcast();
                            if (BuildConfig.DEBUG) {
                                Timber.d(":PairingRequestRecevier: PASSKEY CONFIRMATION REQUEST : Request pairing type PIN: %d : for : %s", type, mName);
                            }
                        } else if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                            // This variant carries no key; the PIN stored for this device is used.
                            pin = BleData.getPin().getBytes("UTF-8");
                            BleDev.setPin(pin);
                            BleDev.setPairingConfirmation(true);
                            BleData.setEncrypted(true);
                            ServiceDiscoveryRunner mServicerunner = new ServiceDiscoveryRunner(mAddress);
                            new Handler().postDelayed(mServicerunner, SERVICE_DELAY);
                            abortBroadcast();
                            if (BuildConfig.DEBUG) {
                                Timber.d(":PairingRequestRecevier: PAIRING_VARIANT_PIN : Request pairing type PIN: %d : for : %s", type, mName);
                            }
                        } else if (type == 3) {
                            // encryption-only pairing variant
                            if (BuildConfig.DEBUG) {
                                Timber.d(":PairingRequestRecevier: ENCRYPTION_ONLY : request pairing type PIN: %d : for : %s", type, mName);
                            }
                            try {
                                // use the PIN stored for this device
                                BleDev.setPin(BleData.getPin().getBytes());
                                BleDev.createBond();
                                try {
                                    BleDev.setPairingConfirmation(true);
                                } catch (SecurityException s) {
                                    Timber.e(s, ":PairingRequestRecevier: ENCRYPTION_ONLY : pairing confirmation prohibited on this OS version : %s", Build.VERSION.RELEASE);
                                    return;
                                }
                                ServiceDiscoveryRunner mServicerunner = new ServiceDiscoveryRunner(mAddress);
                                new Handler().postDelayed(mServicerunner, SERVICE_DELAY);
                                abortBroadcast();
                            } catch (Exception e) {
                                Timber.d(e, "PairingRequestRecevier: ENCRYPTION_ONLY : setPairingConfirmation: %d : for : %s : error : ", type, mName);
                            }
                        } else {
                            Timber.d(":PairingRequestRecevier: ERROR : Unexpected pairing type: %d : for : %s", type, mName);
                        }
                    } else {
                        Timber.d(":PairingRequestRecevier: Unexpected Error during pairing request: BLE device = null, or Address invalid!");
                    }
                } catch (Exception x) {
                    Timber.d(x, ":PairingRequestRecevier: Unexpected Error during pairing request: ");
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                try {
                    BluetoothDevice BleDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int type = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int index = mBleDeviceListAdapter.getItemIndex(BleDev.getAddress());
                    DeviceDataBLE BleData = (DeviceDataBLE) mBleDeviceListAdapter.getItem(index);
                    String mName = BleData.getName();
                    String mAddress = BleData.getAddress();
                    Timber.d(":PairingRequestRecevier: BOND STATE CHANGE : %d : for : %s : %s", type, mName, mAddress);
                } catch (Exception x) {
                    Timber.d(x, ":PairingRequestRecevier: Unexpected Error during bond state change: ");
                }

            }
        }
    }

}
