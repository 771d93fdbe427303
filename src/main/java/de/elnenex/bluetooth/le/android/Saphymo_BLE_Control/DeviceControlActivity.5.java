/*
 * Manages Bluetooth LE devices on screen and keeps a log folder for each one on shared storage.
 * Binding starts the Bluetooth LE service and the FTP service, and data intents are handed to a
 * data worker thread and an FTP worker thread by numeric action codes. Each device's folder path
 * comes from getLogStorageDir, which the file cleanup and counting methods reuse. List and title
 * refreshes are throttled through one static timestamp, and notifyUser maps numeric event modes to
 * system notifications.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ListActivity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Scanner;

import timber.log.Timber;

public class DeviceControlActivity extends ListActivity {
	private BluetoothLeService mBluetoothLeService = null;
	private HashMap<String, DeviceDataBLE> mDeviceDataList = null;
	private NotificationManagerCompat mNotificationManager = null;

	private FtpOperatorThread mFtpOperations = null;
	private DataOperatorThread mDataOperations = null;
	
	/**
	 * Static, so the one-second throttle in updateDeviceData is shared by every instance of this
	 * activity; volatile so each thread sees the latest timestamp.
	 */
	private static volatile long lastUpdate = 0;
	private BleDeviceListAdapter mBleDeviceListAdapter = null;
	private boolean boundToBluetoothLeService = false;
	private boolean boundToFtpService = false;
	/**
	 * Root under which getLogStorageDir builds every per-device log folder.
	 */
	private String mStorageDevice = "/storage/emulated/0";
	/**
	 * Only its size is read here; when it is empty, the bulk deleteOldFiles and remainingFiles do
	 * nothing and return 0.
	 */
	private Hashtable<String, String> myFolderTable = new Hashtable<String, String>();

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

		return name.toString() + ".upf";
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

			if (mode == 1) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_connected))
						.setContentText(getString(R.string.you_are_connected_to) + mDeviceName);
				Timber.i(getString(R.string.you_are_connected_to) + mDeviceName);
				// Connection uses id 1 and every other mode uses id 2, so each new error or
				// disconnect notice replaces the previous one.
				mId = 1;
			} else if (mode == 2) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae)
						.setContentTitle(getString(R.string.alphae_disconnected))
						.setContentText(getString(R.string.you_are_disconnected_from) + mDeviceName);
				Timber.i(getString(R.string.you_are_disconnected_from) + mDeviceName);
				mId = 2;
			} else if (mode == 3) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setContentText(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				Timber.i(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				mId = 2;
			} else if (mode == 17) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(
								"This error may be caused by already boned/paired devices.\nPlease try to clear the Bluetooth cache by unbinding these devices "))
						.setContentText(getString(R.string.con_lost) + mDeviceName + getString(R.string.clear_BT_cache));
				Timber.i("Connection lost : Error 133 : " + mDeviceName);
				mId = 2;
			} else if (mode == 9) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae)
						.setContentTitle(getString(R.string.alphae_bluetooth_le))
						.setContentText(getString(R.string.ble_closed) + mDeviceName
								+ getString(R.string.closed_by_user_action));
				Timber.i(getString(R.string.ble_closed) + mDeviceName + getString(R.string.closed_by_user_action));
				mId = 2;
			} else if (mode == 12) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setContentText(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				Timber.i(getString(R.string.no_valid_gatt_service_found_at) + mDeviceName);
				mId = 2;
			} else if (mode == 13) {
				mBuilder.setSmallIcon(R.drawable.ic_stat_alphae).setContentTitle(getString(R.string.alphae_error))
						.setContentText(getString(R.string.no_ftp_service_found));
				Timber.i(getString(R.string.no_ftp_service_found));
				mId = 2;
			} else if (mode == 16) {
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
		
		File path = getLogStorageDir("SaphymoBLE", mDeviceName);
		if (path != null) {
			if (path.exists() && path.isDirectory() && path.canRead()) {
				File[] files;

				// Files whose names start with ".nomedia" are filtered out and kept, so the folder
				// stays hidden from media scanning.
				files = path.listFiles(new FileFilter() { //avoid deletion of .nomedia file
					@Override
					public boolean accept(File pathname) {
						return !pathname.getName().startsWith(".nomedia");
					}
				});

				for (int i = 0 ; i < files.length; i++) {
					files[i].delete();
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

		File path = getLogStorageDir("SaphymoBLE", mDeviceName);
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
		if ((now  - lastUpdate) > 1001) {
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
			if (intent.getAction().equals("de.example_author.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA")) {
				mDataOperations.doExtendedActions(5, intent);
			} else if (intent.getAction().equals("de.example_author.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA")) {
				mDataOperations.doExtendedActions(6, intent);
			} else {
				Timber.d(":updateDeviceDataService: wrong intent action: " + intent.getAction());
			}
		}
	}

	private void sendDataToFileService(Intent intent) {
		if (mFtpOperations != null) {
			// Action 3 passes the intent to the FTP worker thread.
			mFtpOperations.doExtendedActions(3, intent);
		}
	}

	private void stopFtpOperations() {
		if (mFtpOperations != null) {
			// Action -1 is the stop request used for both worker threads.
			mFtpOperations.doActions(-1);
		}
	}

	private void stopDataOperations() {
		if (mDataOperations != null) {
			mDataOperations.doActions(-1);
		}
	}

	private void checkStorage(String deviceName) {

	}
}
