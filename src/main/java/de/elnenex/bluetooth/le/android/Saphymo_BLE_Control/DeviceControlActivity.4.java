/*
 * An Android list screen that connects to BLE devices through a BluetoothLeService and tracks each
 * one in a map keyed by address string. Its action bar menu shows network and FTP availability,
 * pending files and connection state. onPause and onResume set isVisible, which together with
 * mScreenOn decides whether ShowDialog shows most of its toasts. Menu choices change the active
 * series index, the detail display and the RSSI polling intervals, or connect and disconnect
 * devices. Leaving goes through prepareExitAndWaitForActions, which cancels pending callbacks and
 * polls weAreConnected for up to five seconds. read_2float and read_4float decode values packed as
 * a sign bit, a 7-bit excess-64 exponent and a 24-bit mantissa.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

import timber.log.Timber;

public class DeviceControlActivity extends ListActivity {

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
	 * Passed unchanged, with the device map, to mBluetoothLeService.connect when the connect item
	 * is chosen; the same applies to mBleFailTime below.
	 */
	private static long mBleLostTime = 60666L;
	private static long mBleFailTime = 120333L;
	/**
	 * RSSI intervals: fast mode sets both to 2000, and leaving fast mode restores 4000 and 10000.
	 */
	private static long mRssiTime = 4000L;
	private static long mRssiTimeLong = 10000L;
	private static boolean mRssiFast = false;
	/**
	 * Decides whether the five series items are visible when the menu is built.
	 */
	private static boolean mMultitouch = true;
	/**
	 * The last inflated menu; the menu handlers and the delete dialog call findItem on it without
	 * a null check.
	 */
	private static Menu mMenu = null;

	/**
	 * localStop removes the pending reconnect, rssi and toast runnables from these handlers,
	 * checking each one for null first.
	 */
	private static Handler rssiHandler = null;
	private static Handler rssiStopper = null;
	private static Handler reconnectHandler = null;
	private static Handler toastHandler = null;

	private static volatile boolean mShowDetails = false;
	private static volatile boolean mShowDetailsChangedManually = false;
	/**
	 * Index of the plotted series, set by the menu: RnMean 0, Dose 1, Temp 2, Pressure 3, Humidity
	 * 4.
	 */
	private static volatile int mActiveSeries = 0;
	
	public BluetoothPairingBroadcastReceiver mPairingRequestRecevier = null;

	PowerManager.WakeLock mWakeLock = null;

	private BleDeviceListAdapter mBleDeviceListAdapter = null;

	private int mAlphaEDataCount = 0;

	/**
	 * Together with isVisible, gates every toast in ShowDialog except the default case.
	 */
	private boolean mScreenOn = true;

	private boolean isVisible = true;

	/**
	 * These flags make sure each receiver is unregistered at most once; Android's
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private boolean bluetoothLeReceiverRegistered = false;

	private boolean ftpReceiverRegistered = false;

	/**
	 * mFtpAvailable and mNetworkAvailable together pick the FTP menu icon; the send icons need
	 * both to be true.
	 */
	private boolean mFtpAvailable = false;

	private boolean mNetworkAvailable = false;
	
	private BluetoothLeService mBluetoothLeService = null;

	/**
	 * Devices keyed by address string; weAreConnected and weAreReConnecting scan its values.
	 */
	private HashMap<String, DeviceDataBLE> mDeviceDataList = null;

	private FtpOperatorThread mFtpOperations = null;

	private DataOperatorThread mDataOperations = null;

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
				mFtpOperations.doActions(-1);
			if (mDataOperations != null) 
				mDataOperations.doActions(-1);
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
		super.onCreateOptionsMenu(mMenu);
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
					ShowDialog(6, 0);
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
					mActiveSeries = 0;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.serDose:
				if (item.isCheckable()) {
					mActiveSeries = 1;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.serTemp:
				if (item.isCheckable()) {
					mActiveSeries = 2;
					item.setChecked(!item.isChecked());
					showDetails(mShowDetails);
				}
				return true;
			case R.id.serPressure:
				if (item.isCheckable()) {
					mActiveSeries = 3;
					item.setChecked(!item.isChecked());
				}
				return true;
			case R.id.serHumidity:
				if (item.isCheckable()) {
					mActiveSeries = 4;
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
						mRssiTime = 2000L;
						mRssiTimeLong = 2000L;
						mBluetoothLeService.forceRemoteRssi();
						rssiStopper = new Handler();
						// fall back to normal rssi polling after 5 minutes
						rssiStopper.postDelayed(runnableRssiStop,300000L);
					} else {
						mRssiTime = 4000L;
						mRssiTimeLong = 10000L;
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
							ShowDialog(8, files);
							if (mNetworkAvailable && mFtpAvailable)
								mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_send);
							else {
								mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_error);
								ShowDialog(6, 0);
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
					Intent data = new Intent("de.elnenex.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
					updateDeviceDataService(data);
				}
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
		// The state is polled every 250 ms for at most 5000 ms, about 20 sleeps. Interrupts are
		// swallowed, and the calling thread stays blocked for the whole wait.
		long millis = System.currentTimeMillis() + 5000;// 5 s timeout
		while (weAreConnected() && System.currentTimeMillis() < millis) {
			try {
				Thread.sleep(250);// 250 ms
			} catch (InterruptedException e) {
			}
		}
		if (mMenu != null)
			mMenu.findItem(R.id.menu_refresh).setActionView(null);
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
		case 1:
			if (isVisible && mScreenOn ) //if device is in foreground (!)
				Toast.makeText(
						this,
						R.string.alphae_connected,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 2:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.alphae_disconnected,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 3:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.no_gatt_characteristics_found,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 4:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.gatt_characteristics_found,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 5:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.alphae_data_received,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 6:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.ftp_not_available,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 7:
			if (isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.ftp_available,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 8:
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
										ShowDialog(8, files);
										if (mNetworkAvailable && mFtpAvailable)
											mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_send);
										else {
											mMenu.findItem(R.id.menu_ftp_direct).setIcon(R.mipmap.ic_ftp_error);
											ShowDialog(6, 0);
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
		case 10:
			if(isVisible && mScreenOn )
				Toast.makeText(
						this,
						R.string.network_nat_available,
						Toast.LENGTH_SHORT)
						.show();
			break;
		case 11:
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
		int shifted = b1 << 24;
		byte byte0 = 0;
		byte byte1 = (byte)(0xFF & (tmp1 << 7));
		byte byte2 = (byte)((tmp1 >> 1) | 0x80);
		byte byte3 = b1;

		return read_4float( byte3, byte2, byte1, byte0 );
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
			double magnitude = Math.pow(2.0,(double)sc);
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

}
