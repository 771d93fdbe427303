package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.FileFilter;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * A service that uploads the data files to an FTP server.
 * The Operations will run in a separate Thread after a handler receives a message
 * send by some callback-operations
 * Connecting to "Server" and login will be separated and proceeded asynchronously
 */
public class FtpService extends Service {
	private static final String TAG = FtpService.class.getSimpleName();

	public static final String NOTIFICATION = "com.vogella.android.service.receiver";
	public static final String RESULT = "result";
	public static final String URL = "urlpath";
	public static final String FILENAME = "filename";
	public static final String FILEPATH = "filepath";
	
	private static final int  MAX_FILES = 125; // default for the maximum number of files per FTP loop

	private static FtpState mFtpState = new FtpState();
	private static FTPClient mFtpClient = null;
	private static Handler ftpCycleHandler = null;
	private static Handler fileCycleHandler = null;
	private static FileObserver mBaseObserver = null;
	private static ConcurrentHashMap<String, MyFileObserver> mObservers = new ConcurrentHashMap<String, MyFileObserver>();
	private static ConcurrentLinkedQueue<String> mFiles = new ConcurrentLinkedQueue<String>();
	private static SharedPreferences sharedPreferences = null;
	private static OperatorThread mOperations = null;
	private static int myresult = 0;
	private static boolean mNetworkAvailable = false;
	private static boolean mFtpAvailable = false;
	private static boolean mFtpActive = false;
	/** 
	 * Base Directory for storing all the AlphaE sensor data files. 
	 * If an External Memory is available, that is used 
	 */
	private static String mBaseDirectory = "";
	private static String mServerName = "";
	private static String mUserName = "";
	private static String mUserPasswd = "";
	private static String mUserHome = "";
	private static Boolean result = new Boolean(false);
	private final static int FTP_TESTCYCLE_TIMEOUT_LONG = 66666;
	private final static int FTP_TESTCYCLE_ERROR_LONG = 99999;
	private final static int FTP_TESTCYCLE_LONG = 33333;
	private final static int FTP_TESTCYCLE = 3333;
	private final static int FILE_TESTCYCLE = 11111;
	private static int mFtpTestCycle = FTP_TESTCYCLE;
	private static boolean ftpReceiverRegistered = false;
	private static boolean initialized = false;
	// should old files be sent on re-connect?
	private static boolean mSendOldFiles = true;
	private static int mMaxFiles = MAX_FILES;
	private static int mRemainingFiles = 0;
	public static PreferenceHandler dataPrefHandler = null;

	// Intents sendable
	public final static String ACTION_FTP_CONNECTED =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_connected";
	public final static String ACTION_FTP_DISCONNECTED =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_disconnected";
	public final static String ACTION_FTP_SERVICES_DISCOVERED =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_service_discovered";
	public final static String ACTION_FTP_SERVICES_NOT_DISCOVERED =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_service_not_discovered";
	public final static String ACTION_FTP_DATA_ERROR =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_data_error";
	public final static String ACTION_FTP_STATUS_ERROR =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_status_error";

	public final static String ACTION_FTP_UPDATE_DATA =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_data_update";
	public final static String ACTION_FTP_REFRESH_DATA =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_data_refresh";

	private final IBinder mBinder = new LocalBinder();
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	SharedPreferences.Editor editor = null;
	public final static String ACTION_FTP_SERVICEREQUEST =
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_connected";
	/**
	 * Constants to be used with the OperationThread
	 */
	public final static int THREAD_STOP = -1;
	public final static int THREAD_WAIT = 0;
	public final static int THREAD_TEST_AVALABILITY = 1;
	public final static int THREAD_SERVER_CLOSE = 2;
	public final static int THREAD_SEND_DATA = 3;
	public final static int THREAD_SEND_FILES = 4;
	public final static int THREAD_TEST_FILE_AVALABILITY = 5;

	public final static String ACTION_FTP_SERVICES_DISCOVER = 
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_service_discover";
	public final static String ACTION_FTP_SERVICES_REDISCOVER = 
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_service_rediscover";
	public final static String ACTION_FTP_DATA_SEND = 
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_data_send";
	public final static String ACTION_FTP_FILES_SEND = 
			"de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_files_send";
	private Object lockObservers = new Object();
	private Object lockFiles = new Object();
	/**
	 * BroadcastReceiver handles all the Intents to this service
	 */
	final BroadcastReceiver mFtpActionReceiver = new WakefulBroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (mFtpClient == null) {
				Timber.d(":FTPService: BroadcastReceiver: onHandleIntent() failed: mftpClient == null");
				return;
			}

			//In the services part we set up various stati of the FTP Connection
			doIntent(intent);
		}
	};
	
	private Runnable runnableFtp = new Runnable(){
		@Override
		public void run(){
			if (mFtpState != null && mFtpClient != null) {
				mOperations.doActions(THREAD_TEST_AVALABILITY);				
				// services stati are broadcast to BLE Control and other "GUI-capable"
				// parts of the FTPService

				final Intent ftpConnected =
						new Intent(ACTION_FTP_CONNECTED);
				sendBroadcast(ftpConnected);
			}

			// Re-run after the current test cycle
			ftpCycleHandler.postDelayed(this, mFtpTestCycle);
		}
	};

	/**
	 * onStartCommand = (see Android Doc)
	 * int startId: if the Service has more than one innstance running, you can 
	 * identify the instance with this ID
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// We want this service to continue running until it is explicitly
		// be stopped, so the intent is redelivered on restart.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Receiver of Intents, doing all the Ftp-Actions to/from server.
	 * @param intent - intent to process
	 */
	protected void doIntent(Intent intent) {
		try {
			if (mFtpClient == null) {
				Timber.d(":FTPService: onHandleIntent() failed: mftpClient == null");
				return;
			}
			boolean result = false;
			
			if (mFtpClient.isConnected() && mFtpClient.isAuthenticated()) {
				result = true;

			}
			
			if (intent.getAction().equals(BluetoothLeService.ACTION_DATA_AVAILABLE)
					&& mOperations != null
					&& mFtpActive) {
				mOperations.doActions(THREAD_TEST_AVALABILITY);				
				Timber.d(":BLE/FTPService: DataAvailable");
			}
			
			if (intent.getAction().equals(ACTION_FTP_SERVICES_DISCOVER)
					&& mOperations != null) {
				mOperations.doActions(THREAD_TEST_AVALABILITY);
				Timber.d(":FTPService: TestAvailability");
			}

			if (intent.getAction().equals(ACTION_FTP_SERVICES_REDISCOVER)
					&& mOperations != null) {
				mOperations.doActions(THREAD_TEST_AVALABILITY);
				Timber.d(":FTPService: ReTestAvailability");
			}

			if (intent.getAction().equals(ACTION_FTP_DATA_SEND)
					&& mOperations != null
					&& mFtpActive) {
				mOperations.doExtendedActions(THREAD_SEND_DATA, intent);
				Timber.d(":FTPService: SendData");
			}

			if (intent.getAction().equals(ACTION_FTP_FILES_SEND)
					&& mOperations != null
					&& mFtpActive) {
				mOperations.doActions(THREAD_TEST_FILE_AVALABILITY);
				Timber.d(":FTPService: SendFiles");
			}

			// This just let our "friends", i.e. BLEService and the DeviceControl know, that we're available...
			final Intent ftpConnected = new Intent(ACTION_FTP_CONNECTED);
			sendBroadcast(ftpConnected);
		} catch (Exception x) {
			Timber.d(x, ":FTP Services can not handle Intent: ");			
		}
	}
	
	/**
	 * onCreate = gets called if your Service is "onStart"ed first 
	 */
	@Override
	public void onCreate() {  	
		super.onCreate();

		Timber.d(":FTPService entering onCreate");

		registerReceiver(mFtpActionReceiver, makeFtpActionIntentFilter());
		ftpReceiverRegistered = true;
		mNetworkAvailable = isNetworkAvailable();

		mOperations = new OperatorThread();
		mOperations.start();
		initialized = false;

		initialize(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()));

		ftpCycleHandler = new Handler();
		ftpCycleHandler.postDelayed(runnableFtp, mFtpTestCycle);
		// This just let our "friends", i.e. BLEService and the DeviceControl know, that we're available...
		// services stati are broadcast to BLE Control and other "GUI-capable"
		// parts of the FTPService

		final Intent ftpConnected = new Intent(ACTION_FTP_CONNECTED);
		this.sendBroadcast(ftpConnected);

		Timber.d(":FTPService leaving onCreate");
	}

	@Override
	public void onDestroy() {
		Timber.d(":FTPService entering onDestroy");

		if (ftpCycleHandler != null) {
			ftpCycleHandler.removeCallbacks(runnableFtp);
		}
		if(mFtpActionReceiver != null && ftpReceiverRegistered == true) {
			unregisterReceiver(mFtpActionReceiver);
			ftpReceiverRegistered = false;
		}
		
		close();

		if (mOperations != null) {
			mOperations.doActions(THREAD_STOP);
		}
		if (mBaseObserver != null) {
			mBaseObserver.stopWatching();
		}
		if (mObservers != null) {
			for(FileObserver _mfO:mObservers.values()) {
				_mfO.stopWatching();
			}
			mObservers.clear();
		}
		if(mFtpActionReceiver != null && ftpReceiverRegistered == true) {
			unregisterReceiver(mFtpActionReceiver);
			ftpReceiverRegistered = false;
		}

		close();
		mFiles.clear();
		mFtpClient = null;
		Timber.d(":FTPService leaving onDestroy");
		super.onDestroy();
	}

	/**
	 * In the onBind we need to return our LocalBinder Instance
	 */
	@Override
	public IBinder onBind(Intent _intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * "My special Funnction Methods"
	 */
	// return TRUE if Service is up and running
	public boolean close() {
		if (mFtpClient != null && mFtpClient.isConnected()) {
			mOperations.doActions(THREAD_SERVER_CLOSE);
			// This is a HACK: 
			// 			we hope for this time, until the ftp server is disconnected....
			try { Thread.sleep(222); } catch (InterruptedException e) {}
			// This just let our "friends", i.e. BLEService and the DeviceControl know, that we're available...
			// services stati are broadcast to BLE Control and other "GUI-capable"
			// parts of the FTPService

			final Intent ftpConnected = new Intent(ACTION_FTP_CONNECTED);
			this.sendBroadcast(ftpConnected);
		}
		return true;
	}
	
	/**
	 * Reads the FTP settings from the preferences and sets up the
	 * file observers for the base directory and the device directories
	 */
	public boolean initialize(SharedPreferences _sharedPreferences) {
		boolean result = false;
		Timber.d(":FTPService entering initialize");

		try {
			if (initialized) 
			{ // done before???
				ftpCycleHandler.removeCallbacks(runnableFtp);
				mFtpClient.disconnect(false);
			} else {
				if (mFtpClient == null) mFtpClient = new FTPClient();
			}
			mFtpTestCycle = FTP_TESTCYCLE;
			
			if (mBaseObserver != null) {
				mBaseObserver.stopWatching();
				mBaseObserver = null;
			}
			
			if (mObservers != null) {
				for(FileObserver _mfO:mObservers.values()) {
					_mfO.stopWatching();
				}
				mObservers.clear();
			} else {
				mObservers = new ConcurrentHashMap<String, MyFileObserver>();
			}
			
			sharedPreferences = _sharedPreferences;
			mServerName = _sharedPreferences.getString("prefServername", "");
			mUserName = _sharedPreferences.getString("prefUsername", "");
			mUserPasswd = _sharedPreferences.getString("prefUserpassword", "");
			mUserHome = _sharedPreferences.getString("prefUserdir", "/AE/data");
			mMaxFiles = _sharedPreferences.getInt("prefMaxFtpLoopFiles", MAX_FILES);
			mSendOldFiles = _sharedPreferences.getBoolean("prefSendOldData", true);
			mBaseDirectory = _sharedPreferences.getString("prefStoragename", "/storage/emulated/0");
			if (!mBaseDirectory.startsWith("/storage/emulated/0")) {
				File rp = new File(mBaseDirectory);
				if (!rp.exists() || !rp.isDirectory() || !rp.canWrite() || !rp.canRead()) {
					String rootPath = System.getenv("SECONDARY_STORAGE");
					if (rootPath == null || rootPath.isEmpty()) {
						mBaseDirectory = "/storage/emulated/0";
					} else {
						rp = new File(rootPath);
						if (rp.exists() && rp.isDirectory() && rp.canWrite() && !rp.isHidden()) {
							mBaseDirectory = rootPath;
						} else {
							mBaseDirectory = "/storage/emulated/0";
						}
					}
				}
			}
			mBaseDirectory += File.separator+"SaphymoBLE";
			mBaseObserver = new MyFileObserver(mBaseDirectory, android.os.FileObserver.CREATE);
			mBaseObserver.startWatching();
			if (mBaseDirectory != null && mBaseDirectory.length() > 0) {
				File path = new File ( mBaseDirectory );
				if ( path.exists() && path.isDirectory() && path.canRead() && path.canWrite()) {
					File[] files = path.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							boolean ok = false;
							if ((pathname.getName().startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX)
									|| pathname.getName().startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX))
									&& pathname.exists() && pathname.isDirectory() && pathname.canRead() && pathname.canWrite()) {
								ok = true;
							}
							return ok;
						}
					});
					// add observers to the files in the "folder"...
					for (int i = 0; i < files.length; i++) { 
						final String p = files[i].getPath();
						MyFileObserver newFileObserver = new MyFileObserver(p, android.os.FileObserver.CLOSE_WRITE);
						newFileObserver.startWatching();
						mObservers.put(p, newFileObserver);
					}
				} else {
					setStorageDir(mBaseDirectory); 
				}
			}
			if (initialized) {
				ftpCycleHandler = new Handler();
				ftpCycleHandler.postDelayed(runnableFtp, mFtpTestCycle);
				if (BuildConfig.DEBUG) Timber.d(":FTPService re-initialized with: "
						+mUserName
						+"@"
						+mServerName
						+mUserHome
						);
				else Timber.d(":FTPService re-initialized for: %s",mUserName);
			} else {
				initialized = true;
				if (BuildConfig.DEBUG) Timber.d(":FTPService initialized with: "
						+mUserName
						+"@"
						+mServerName
						+mUserHome
						);
				else Timber.d(":FTPService initialized for: %s",mUserName);
			}
			result = true;
		} catch (Exception x) {
			Timber.d(x, ":Initialize FTPService: failure with: "
					+mUserName
					+"@"
					+mServerName
					+mUserHome
					+" : "
					);
		}
		dataPrefHandler = new PreferenceHandler(getBaseContext());
		editor = dataPrefHandler.preferences.edit();
		Timber.d(":FTPService leaving initialize");
		return result;
	}

	private synchronized boolean reset() {

		if (mFtpClient == null) {
			Timber.d(":FTPService: reset() failed: mftpClient == null");
			return false;
		}
		mFtpClient = null;
		mFtpAvailable = false;
		mFtpActive = false;
		mNetworkAvailable = isNetworkAvailable();
		return true;
	}

	public synchronized boolean disconnect() {
		boolean result = false;

		try {
			if (mFtpClient != null && mFtpClient.isConnected()) {
				mFtpClient.disconnect(false);
				mFtpActive = false;
			} else {
				Timber.d(":FTPService: disconnect() failed: mftpClient == null or already disconneted");
			}
			mFtpTestCycle = FTP_TESTCYCLE;

		} catch (Exception e) {
			// Notification: hier gleich mal nachfassen...
			Notification.Builder mBuilder =
					new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_alphae)
					.setContentTitle(getString(R.string.alphae_error))
					.setContentText(getString(R.string.no_ftp_service_found));

			mBuilder.setAutoCancel(true);

			NotificationManager mNotificationManager =
					(NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotificationManager.notify(2, mBuilder.build());

			Timber.d(e, ":FTPService: disconnect failed. : ");			
			mFtpTestCycle = FTP_TESTCYCLE_LONG;
		}

		return result;
	}


	private synchronized boolean sendDirectoryContent() {
		boolean result = false;
		int error = 0;

		try {
			if (mFiles != null && mFiles.size() > 0 ) {
				if (mFtpClient.isConnected()  && mFtpClient.isAuthenticated()) {
					mFtpClient.changeDirectory(mUserHome);
					String dir = mFtpClient.currentDirectory();
					if (mUserHome.endsWith("/") ) dir +="/";
					if (!mUserHome.equals(dir)) {
						mFiles.clear();

						return result;
					}
					while ( !mFiles.isEmpty()) {
						String filename = null;
						try {
							filename = mFiles.poll();
							if (filename != null && !filename.isEmpty()) {
								File file = new File(filename);
								if (file != null && file.exists()
										&& file.isFile()
										&& file.canRead() 
										&& file.canWrite()
										) { 
									try {
										mFtpClient.upload(file);
										Timber.d(":File sent: "+filename);
										deleteFile(file.getPath());	
										Timber.d(":File deleted: "+filename);
									} catch (Exception x) {
										Timber.d(x, ":File not transfered/deleted: "+filename+" : ");
										error++;
									}
								} 	else {
									Timber.d(":File access error: "+filename);
									error++;

								}
							} else {
								Timber.d(":Filename is invalid: "+filename);
								error++;
							}
						}
						catch (Exception x) {
							Timber.d(x, ":Filename or File is invalid: "+filename+" :: ");
							error++;
						}
					} // endwhile 
					result = true;
				} 
				else {
					Timber.d(":No File(s) sent (not connected)");

				}					
			} else {
				Timber.d(":No File(s) to sent (Queue is empty)");
			}

		} catch (Exception e) {
			mOperations.doActions(THREAD_SERVER_CLOSE);
			Timber.d(e, ":No File(s) sent (exception) :: ");
		} 
		if (dataPrefHandler != null && editor != null) {
			final String date = new java.util.Date().toGMTString();
			if (error > 0) {
				editor.putString("prefLastSendDataError", date);
			} else {
				editor.putString("prefLastSendData", date);
			}
			editor.commit();
		}
		return result;
	}

	private synchronized boolean sendDirectoryFile(Intent intent) {
		boolean result = false;
		int error = 0;
		String filePath = intent.getStringExtra(FILEPATH);
		String fileName = intent.getStringExtra(FILENAME);

		try {
			if (mFtpClient.isConnected() 
					&& mFtpClient.isAuthenticated()
					&& fileName != null 
					&& fileName.length() > 0) {
				StringBuilder pathName = new StringBuilder(filePath);
				pathName.append("/");
				pathName.append(fileName);
				mFtpClient.changeDirectory(mUserHome);
				String dir = mFtpClient.currentDirectory();
				if (mUserHome.endsWith("/") ) dir +="/";
				if (mUserHome.equals(dir)) {
					File f = new File(pathName.toString());
					if (f.exists() 
							&& f.canRead() 
							) {
						mFtpClient.upload(f);
						deleteFile(pathName.toString());	
						Timber.d(":Data File sent: " + f.getPath());
						result = true;
					} else {
						Timber.d(":No Data sent (file nor existent/readable)");
						error++;
					}
				} else {
					Timber.d(":No Data sent (directory error)");
					error++;
				}
			} else {
				Timber.d(":No Data sent (not connected/authorized)");
			}
		} catch (Exception e) {
			mOperations.doActions(THREAD_SERVER_CLOSE);
			Timber.d(e, ":No Data sent (exception)");
		} 
		if (dataPrefHandler != null && editor != null) {
			final String date = new java.util.Date().toGMTString();
			if (error > 0) {
				editor.putString("prefLastSendDataError", date);
			} else {
				editor.putString("prefLastSendData", date);
			}
			editor.commit();
		}
		return result;
	}

	public synchronized boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}		

	public synchronized boolean detectFtpServer() {
		if (mOperations != null && mFtpClient != null) {
			// as a test we now send a Message
			mOperations.doActions(THREAD_TEST_AVALABILITY);
			Timber.d(":dtectFtpServer: detection started");
			return true;
		} else {
			Timber.d(":dtectFtpServer:OperationHandler or FTPClient not available");
			return false;
		}			
	}

	/** 
	 * Checks the network and whether the FTP server can be reached,
	 * and sets the test cycle accordingly
	 */
	private synchronized boolean CheckConnection() {
		boolean result = false;

    	try {
    		mNetworkAvailable = isNetworkAvailable();
    		if (mNetworkAvailable) {
    			final StringBuilder s = new StringBuilder("");
    			s.append(sharedPreferences.getString("prefServername", ""));

    			if (mFtpClient.isConnected()) {
    				mFtpAvailable = true;
    				Timber.d(":CheckConnection::alreadyConnected="+mFtpAvailable);
    				result = true;
    			}
    			else {
    				String [] sock = null;
    				if (s.length() > 0 && s.indexOf(".") > -1) {
    					// we test the availability of the FTPService by connecting to its Server
    					sock = mFtpClient.connect(s.toString());
    				}

    				if ( sock != null && sock.length > 0 ) {
    					mFtpAvailable = true;
    					Timber.d(":CheckConnection::SOCK="+mFtpAvailable);
    					mFtpClient.disconnect(false);
    					result = true;
    				} else {
    					mFtpAvailable = false;
    					Timber.d(":CheckConnectio::noFtp="+mFtpAvailable);
    				}
    			} 
    			mFtpTestCycle = result ?
    					FTP_TESTCYCLE_LONG :
    						FTP_TESTCYCLE;
    		} else {
    			mFtpTestCycle = FTP_TESTCYCLE_ERROR_LONG;
    		}
    	} catch (SocketTimeoutException x) {
    		mFtpTestCycle = FTP_TESTCYCLE_TIMEOUT_LONG;
    	} catch (Exception e) {
    		e.printStackTrace();
    		mFtpTestCycle = FTP_TESTCYCLE_ERROR_LONG;
    	}
    	return result;
    }

	/** 
	 * Connects to the FTP server (if not yet connected) and logs in,
	 * and sets the test cycle accordingly
	 */
	private synchronized boolean ConnectServer() {

		boolean result = false;
		synchronized(lockFiles) {

			try {
				if (mFtpClient.isConnected()) {
					mFtpAvailable = true;
					if (mFtpClient.isAuthenticated()) {
						// If we are already connected and logged on, return true and "be done"
						mFtpActive = true;
						result = true;
					} else {
						if (mUserName != null && mUserName.length() > 0 
								&& mUserPasswd != null && mUserPasswd.length() > 0) {

							mFtpClient.login(mUserName, mUserPasswd);

							if ( mFtpClient.isAuthenticated()) {
								mFtpActive = true;
								Timber.d(":ConnectServer::Authenticated="+mFtpActive);
								spoolOldFiles();
								result = true;
							} else {
								mFtpActive = false;
								Timber.d(":ConnectServer::Authenticated="+mFtpActive);
								if (mFtpClient.isConnected()) {
									mFtpClient.disconnect(false);	
								}
							}
						}
					}
				}

				if (!result 
						&& mUserName != null && mUserName.length() > 0 
						&& mUserPasswd != null && mUserPasswd.length() > 0) {
					// if we're not connected so far
					if (mServerName.length() > 0 && mServerName.indexOf(".") > -1) {

						String [] sock = mFtpClient.connect(mServerName);		

						if ( sock != null && sock.length > 0 ) {
							// Here we know (or "hope"), that the channel is connected
							mFtpAvailable = true;
							Timber.d(":ConnectServer::connected="+mFtpActive);

							mFtpClient.login(mUserName, mUserPasswd);

							if ( mFtpClient.isAuthenticated()) {
								mFtpActive = true;
								Timber.d(":ConnectServer::Authenticated="+mFtpActive);
								// Preference settings for later/next time
								dataPrefHandler = new PreferenceHandler(getBaseContext());
								if (dataPrefHandler != null && editor != null) {
									editor.putString("prefLastFtpConnect", new java.util.Date().toGMTString());
									editor.commit();
								}
								spoolOldFiles();
								result = true;
							} else {
								mFtpActive = false;
								Timber.d(":ConnectServer::Authenticated="+mFtpActive);
								if (mFtpClient.isConnected()) {
									mFtpClient.disconnect(false);	
								}
							}
						} else {
							mFtpAvailable = false;
							mFtpActive = false;
							Timber.d(":ConnectServer::available="+mFtpAvailable);
						}
					} else {
						mFtpAvailable = false;
						mFtpActive = false;
						Timber.d(":ConnectServer::ServerName invalid!");
					}
					mFtpTestCycle = result == true ? 
							FTP_TESTCYCLE_LONG : FTP_TESTCYCLE;
				} else {
					mFtpTestCycle = FTP_TESTCYCLE_LONG;					
				}
			} catch (Exception e) {
				mFtpActive = false;
				Timber.d(e, ":FTPService: connect failed. : ");			
				mFtpTestCycle = FTP_TESTCYCLE_ERROR_LONG;
			}
		}
		return result;
	}

	/**
	 This method deletes all files *.upf in a given Directory except 
	 * .nomedia !
	 * 
	 * @Param gotThisPath: Path to search files in
	 */
	public int deleteOldFiles(String gotThisPath) {
		int result = 0;

		File path = new File ( gotThisPath );
		if ( path.exists() && path.isDirectory() && path.canRead() ) {
			File[] files = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !pathname.getName().startsWith(".nomedia") && 
							pathname.getName().endsWith(".upf");
				}
			});

			for (int i = 0; i < files.length; i++) { 
				files[i].delete();
			}
		}

		return result;
	}
	/**
	 This method returns all files *.upf in a given Directory except 
	 * .nomedia !
	 * 
	 * @Param gotThisPath: Path to search files in.
	 * 
	 * @return an array of the files found and qualified
	 */
	public File[] getFilePaths(String gotThisPath) {

		File[] files = null;
		File path = new File ( gotThisPath );
		if ( path.exists() && path.isDirectory() && path.canRead() ) {
			files = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !pathname.getName().startsWith(".nomedia") 
							&& 	pathname.getName().endsWith(".upf");
				}
			});
		}
		 
		return files;
	}
	
	/**
	 This method deletes a single file No wildcards used to delete here
	 * 
	 * @Param gotThisPath: Path of the file to delete
	 */
	@Override
	public boolean deleteFile(String gotThisPath) {
		boolean result = false;

		File path = new File ( gotThisPath );
		if ( path.exists() && !path.isDirectory() && path.canWrite() ) {
			result = path.delete();
		}
		return result;
	}

	/**
	 * Creates the given directory, if it does not exist yet
	 */
	public File setStorageDir(String dirName) {
		File file = new File(dirName);
		file.setReadable(true);
		file.setWritable(true);
		if (!file.exists() && !file.mkdirs()) {
			Log.d(TAG, "Directory " + dirName + " not created");
		}
		return file;
	}
	
	/**
	 * This method counts the old files in our Directories of 
	 * AlphaE Sensor Files for BLE devices
	 */
	private int remainingFiles() {
		int result = 0;
		
		if (mObservers != null && mObservers.size() > 0) {
			for (MyFileObserver mo:mObservers.values()) {
				result += remainingFiles(mo.absolutePath);
			}
		}
		if (mFtpState != null) {
			mFtpState.setFilesLeft(result);
		}
		mRemainingFiles = result;

		return result;		
	}
	
	private int remainingFiles(String mDeviceName) {

		int result = 0;

		File path = new File ( mDeviceName );
		File[] files = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean ok = false;
				if (!pathname.getName().startsWith(".nomedia") 
						&& pathname.exists() 
						&& pathname.isFile() 
						&& pathname.canRead() 
						&& pathname.canWrite()
						) {
					ok = true;
				}
				return ok;				
			}
		});
		if (files != null) result += files.length;
		return result;		
	}
		
	/**
	 * This method puts the old files of the observed directories into the queue
	 * of files to be sent to the server
	 */
	private synchronized void spoolOldFiles() {
		boolean result = false;

		if (mObservers != null && mObservers.size() > 0 
				&& mFiles != null) {
			for (MyFileObserver mo:mObservers.values()) {
				String absolutePath = mo.getAbsolutePath();
				File path = new File ( absolutePath );
				File[] files = path.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						boolean ok = false;
						if (!pathname.getName().startsWith(".nomedia") 
								&& pathname.exists() 
								&& pathname.isFile() 
								&& pathname.canRead() 
								&& pathname.canWrite()
								) {
							ok = true;
						}
						return ok;				
					}
				});

				for (int i = 0; files != null && i < files.length; i++) { 
					mFiles.add(files[i].getPath());
					result = true;
					// since we send anyway "en bloc" after the whole directory has 
					// been spooled, we do not doActions here...
				}
			}
		}
		if (result) mOperations.doActions(THREAD_SEND_FILES);

	}

	/** 
	 * We search the observed directories and put their files into the Queue
	 * of "to be processed" Files
	 */
	private synchronized void checkDirectoriesContent() {
		synchronized(lockFiles) {	
			spoolOldFiles();

		}
	}

	/**
	 * Getter/Setter
	 */
	public static FtpState getFtpState() {
		if (mFtpClient != null) {
			mFtpState.setFtpActiveClient(mFtpClient);
			mFtpState.setFtpConnected(mFtpClient.isConnected());
			mFtpState.setFtpAuthorized(mFtpClient.isAuthenticated());
			mFtpState.setFtpInitialized(initialized);
			mFtpState.setFilesLeft(mRemainingFiles);
			return mFtpState;
		} else {
			return null;
		}
	}

	private static IntentFilter makeFtpActionIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FtpService.ACTION_FTP_SERVICES_DISCOVER);
		intentFilter.addAction(FtpService.ACTION_FTP_SERVICES_REDISCOVER);
		intentFilter.addAction(FtpService.ACTION_FTP_DATA_SEND);
		intentFilter.addAction(FtpService.ACTION_FTP_FILES_SEND);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	/**
	 * Getters and Setters
	 * 
	 */
	// The only way (besides Strings/Serializations) to exchange data
	// between Activity and Services
	public class LocalBinder extends Binder {
		FtpService getService() {
			return FtpService.this;
		}
	}

	public class PreferenceHandler {
		private SharedPreferences preferences;
		private SharedPreferences.Editor editor;

		public PreferenceHandler(Context context) {
			preferences = context.getSharedPreferences("BLE_Device_data", Context.MODE_PRIVATE);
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

	/**
	 * private Class OperatorThread: a Thread, running in background, receives Handler 
	 * Messages and starts appropriate Methods handling the work to be done asynchronously
	 * to all UI related work..
	 */
	private class OperatorThread extends Thread {

		// threadState is thread safe for RW access
		private volatile int threadState = THREAD_WAIT;
		public Handler mMessageHandler = null;

		@Override
		public void run() {
			Timber.d(":We start OperatorThread.run()");

			// Need a message Loop because we need a Handler
			// And prepare the Loop
			// and define its receiver (an anonymous class

			try {
				Looper.prepare();

				mMessageHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {

						// check the message for the operation to be done
						// and then call the appropiate method...
						if (msg.arg1 == THREAD_TEST_AVALABILITY && mFtpClient != null) {
							if (CheckConnection() && ConnectServer()) {
								// This just let our "friends", i.e. BLEService and the DeviceControl know, that we're available...
								// services stati are broadcast to BLE Control and other "GUI-capable"
								// parts of the FTPService

								final Intent ftpConnected = new Intent(ACTION_FTP_CONNECTED);
								sendBroadcast(ftpConnected);
								Timber.d(":FTP Services connected");
							}

							mFtpActive = mNetworkAvailable && mFtpAvailable && mFtpClient.isConnected() && mFtpClient.isAuthenticated();
							if ( mFtpActive) {
								final Intent ftpServices = new Intent(ACTION_FTP_SERVICES_DISCOVERED);
								sendBroadcast(ftpServices);
								Timber.d(":FTP Services discovered and connected");
							} else {
								final Intent ftpServices = new Intent(ACTION_FTP_SERVICES_NOT_DISCOVERED);
								sendBroadcast(ftpServices);
								Timber.d(":No FTP Services discovered");
							}
						} else if (mFtpActive 
								&& msg.arg1 == THREAD_SEND_DATA  ) {
							sendDirectoryFile((Intent)msg.obj);
						} else if (mFtpActive 
								&& msg.arg1 == THREAD_SEND_FILES ) {
							sendDirectoryContent();
						} else if (mFtpActive 
								&& msg.arg1 == THREAD_TEST_FILE_AVALABILITY ) {
							checkDirectoriesContent();
						} else if (msg.arg1 == THREAD_SERVER_CLOSE) {
							disconnect();
							// if HAVE TO DO this, because if we're connected 
							// and disconnect, we need to report the disconnectivity
							// explicitly here...

							final Intent ftpServices = new Intent(ACTION_FTP_SERVICES_NOT_DISCOVERED);
							sendBroadcast(ftpServices);
							Timber.d(":No FTP Services discovered");
						} else 	if (msg.arg1 == THREAD_STOP) {
							getLooper().quit();
							return; 
						}
					}
				};
				synchronized (this) {
					notifyAll();
				}
				// must be last
				Looper.loop();
			} catch (Throwable x) {
				Timber.d(x, ": Looper stopped due to an error : ");
			}
		}

		public synchronized void doActions(int action) {
			if (mFtpClient != null) {
				awaitHandler();
				Message msg = Message.obtain();
				msg.arg1 = action;
				mMessageHandler.sendMessage(msg);
				final Intent ftpConnected = new Intent(ACTION_FTP_CONNECTED);
				sendBroadcast(ftpConnected);
								
			}
		}
		
		// The handler is made once run has prepared the looper; a request sent before waits for it.
		private synchronized void awaitHandler() {
			while (mMessageHandler == null) {
				try { wait(); } catch (InterruptedException e) { return; }
			}
		}

		public synchronized void doExtendedActions(int action, Intent intent) {
			if (mFtpClient != null) {
				awaitHandler();
				Message msg = Message.obtain();
				msg.arg1 = action;
				msg.obj = intent;
				mMessageHandler.sendMessage(msg);
				
				remainingFiles();
				
				final Intent ftpConnected = new Intent(ACTION_FTP_CONNECTED);
				sendBroadcast(ftpConnected);
								
			}
		}
	};

	/**
	 * Private Class MyFileObserver
	 *
	 */
	private class MyFileObserver extends FileObserver {

	    private String absolutePath = "";
	    private int mode = 0;

	    @Override
	    public void onEvent(int event, String path) {
	        if(path == null) { 
	        	return; 
	    	}
            if((mode & event) != 0 ) { 
            	// we did not use an OR (|) because we want precise accesses...
            	if (mode == CREATE) {
              		if (path.trim().startsWith(BluetoothLeService.ALPHA_E_DIRECTORY_PREFIX) || path.trim().startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) { 
                		// looks like here is where a new AlphaE sensor starts putting data
	        			String mPath = absolutePath+(absolutePath.endsWith(File.separator) ? "" : File.separator)+path;
	        			File d = new File(mPath);
	        			if (d.exists() && d.isDirectory() && d.canRead() && d.canWrite()) {
	        				synchronized (lockObservers) {
		            			MyFileObserver newObserver = new MyFileObserver(mPath, android.os.FileObserver.CLOSE_WRITE);        			
		            			newObserver.startWatching();
		            			mObservers.put(path, newObserver);
	        				}
	            			Log.d(TAG, "Base Directory Observer: observe Directory: " + mPath );
	        			} else {
	        				Log.d(TAG, "Base Directory Observer: New Object was not a Directory: " + mPath );
	        			}
	        		}
            	} else if ((mode == CLOSE_WRITE) && path.trim().endsWith(".upf")) {
	        		// a new data file in the AlphaE Data directoory has been written.
	        		// Let's see, if it might be put into the FTP queue
            		
	        		String mPath = absolutePath+(absolutePath.endsWith(File.separator) ? "" : File.separator)+path;
	        		File d = new File(mPath);
	        		if (d.exists() && d.isFile() && d.canRead() && d.canWrite() && !path.contains(".nomedia")) {
	        			try {
	        				if (mFtpActive) {
	        					synchronized(lockFiles){ 
	        						mFiles.add(mPath);	
	        					}
	        					mOperations.doActions(THREAD_SEND_FILES);
	        				} 
	        			} catch (Exception e) {
	        				Log.d(TAG, "Device Directory Observer: New Object was not added to 'sending' Queue: " + mPath );
	        			}
	        		} else {
	        			Log.d(TAG, "Device Directory Observer: New Object was not a File: " + mPath );
	        		}
	        	}
            }
	    }

	    public MyFileObserver(String path, int action) {
	        super(path, action);
	        mode = action;
	        absolutePath = path;
	    }

	    public String getAbsolutePath() {
	    	return absolutePath;
	    }
	}
}
