/*
 * Drives a list screen that tracks BLE devices by address and reacts to broadcasts from
 * BluetoothLeService. The receiver looks up the device for each broadcast's address and updates
 * its connection, bonding, speed and packet-assembly flags. It schedules follow-up service calls
 * through the small Runnable classes, each posted with a Handler delay. Data arrives as a header,
 * then a DATA_B part, then a DATA_A part, which completes a packet and triggers an UPDATE_DATA
 * request. Repeated GATT or data errors either keep the device in its reconnect cycle or close it
 * and leave the activity.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

import timber.log.Timber;

public class DeviceControlActivity extends ListActivity {

	/**
	 * Read once when the class loads; the GATT_CONNECTED branch compares it case-insensitively to
	 * pick devices that get service discovery started directly.
	 */
	public static final String mManufacturer = Build.MANUFACTURER;

	/**
	 * Shared across instances; while it is null the services-discovered branch skips saving the
	 * last device and time.
	 */
	public static InfoPreferenceHandler dataPrefHandler = null;

	// UI state members - helps to exit UI if necessary
	private static volatile int mMaxSeriousErrorCount = 20;

	// Bluetooth member
	private BluetoothLeService mBluetoothLeService = null;

	// Device data members
	private HashMap<String, DeviceDataBLE> mDeviceDataList = null;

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
					mBluetoothLeService.startServiceDiscory(mAddress);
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
						Handler mHandler = new Handler();
						mHandler.postDelayed(runner, 1111);
					}
				} catch (Exception x) {
					Timber.d(x, ":SpeedWriterRunner: Unexpected Error : ");
				}
			}
		}
	}

	/**
	 * Used in the disconnect branch to mark a device lost in the list and refresh the view.
	 */
	private BleDeviceListAdapter mBleDeviceListAdapter = null;

	/**
	 * Incremented once per DATA_A broadcast, before the header check.
	 */
	private int mAlphaEDataCount = 0;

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
					.getStringExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_ADDRESS");
			if (mAddress == null) {
				// A missing address is replaced by a fixed placeholder so the map lookup below
				// always gets a non-null key.
				mAddress = "00:00:00:00";
			}
			// UPDATE_DATA and REFRESH_DATA are handled before the device lookup, so they do not
			// depend on the address being in the map.
			if (action.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA")) {
				sendDataToUI(mAddress);
				return;
			} else if (action.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA")) {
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
						.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_CBC_KEY_AVAILABLE")) {
					device.setLastTraffic(mTime);
					// A bonded device keeps its traffic time updated but skips key derivation and
					// the speed reset below.
					if (device.isBonded()) {
						return;
					}
					byte[] cbckey = intent
							.getByteArrayExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_CBC_KEY");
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
					byte[] secret = mBluetoothLeService.EncryptAES128CBC(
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
							mAddress, (byte) 0x02, true);
					// The fast-speed write runs 777 ms later and chains a data read 1111 ms after
					// that, so the first read comes about 1888 ms after the key arrives.
					Handler mHandler = new Handler();
					mHandler.postDelayed(speedrunner, 777);

				} else if (action
						.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_BONDING_KEY_AVAILABLE")) {
					// Both this action and the bonding error only log; no device state changes.
					Timber.e(
							":Bonding Key : available : should NOT be received on regular base! : %s : %s",
							mAddress, mName);
				} else if (action
						.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_BONDING_ERROR")) {
					Timber.e(
							":Bonding Key : available : should NOT be received on regular base! : %s : %s",
							mAddress, mName);
				} else if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_AVAILABLE"
						.equals(action)) {
					// An RSSI update only asks for a refresh; the device flags are not touched.
					Intent intent1 = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
					updateDeviceDataService(intent1);
					return;
				} else if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_DISCONNECTED"
						.equals(action)
						|| "de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_LOST".equals(action)
						|| "de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_133".equals(action)) {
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
					if (device.getLastDisconnectErrorCount() <= 20
							&& device.isReconnect()) {
						Timber.d(":GATT Error: %s : RECONNECTING : %s", action,
								mName != null ? mName : "N/A");
						device.setLastTraffic(0);
						device.setLost(false);
					} else if (device.isReconnect()
							&& !"de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_133"
									.equals(action)) {
						Timber.d(
								":GATT Error: %s : MAX_BLE_LOST Errors: %d : %s : ReConnecting!",
								action, device.getLastDisconnectErrorCount(),
								mName != null ? mName : "N/A");
						device.setLastDisconnectErrorCount(0);
						device.setLastTraffic(0);
						device.setLost(false);
					} else if (device.isReconnect()
							&& "de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_133".equals(action)) {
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
							if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_133".equals(action)) {
								Timber.e(
										":GATT Error : %s : leave Activity : %s",
										action,
										mName != null ? mName : "N/A");
								// Code 17 is used for the GATT_133 action and code 2 for the other
								// two disconnect actions.
								notifyUser(17, mName);
								leaveActivity();
							} else {
								Timber.e(
										":GATT Error : %s : leave Activity : %s",
										action,
										mName != null ? mName : "N/A");
								notifyUser(2, mName);
								leaveActivity();
							}
						}
					}
					// The refresh request is sent in every sub-branch above, including after
					// leaveActivity has been called.
					Intent intent1 = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
					updateDeviceDataService(intent1);
				} else if (action
						.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_CONNECTED")) {
					device.setLastTraffic(mTime);
					Timber.d(":GATT Connected: %s : %s", mName, mAddress);
					device.setConnecting(false);
					device.setConnected(true);
					Intent intent1 = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
					updateDeviceDataService(intent1);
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
						Handler mHandler = new Handler();
						mHandler.postDelayed(servicerunner, 777);
					}
					// Returning here keeps GATT_CONNECTED out of the second action chain below.
					return;
				}
				if (action
						.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_SERVICES_DISCOVERED")) {
					device.setLastTraffic(mTime);
					device.setConnecting(false);
					device.setConnected(true);
					device.setGatt(true);
					// The service list is read from this address's GATT object and stored on the
					// device for the refreshed view.
					device.setBleServices(mBluetoothLeService
							.getSupportedGattServices(mBluetoothLeService
									.getBluetoothLeGatt(mAddress)));
					Intent intent1 = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
					updateDeviceDataService(intent1);
					// The follow-up depends on the name prefix: the first prefix starts reading
					// data after 1111 ms, the second starts the CBC key exchange after 666 ms, and
					// any other name gets neither.
					if (mName.startsWith("AlphaE-")) {
						DataReaderRunner runner = new DataReaderRunner(mAddress);
						Handler mHandler = new Handler();
						mHandler.postDelayed(runner, 1111);
					} else if (mName.startsWith("GT-XL2-")) {
						CBCReaderRunner cbcrunner = new CBCReaderRunner(mAddress);
						Handler mHandler = new Handler();
						mHandler.postDelayed(cbcrunner, 666);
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
						.equals("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_SERVICES_NOT_DISCOVERED")) {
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
					Intent intent1 = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
					updateDeviceDataService(intent1);
					Timber.d(":No Services discovered: %s , disconnect", mName);
					// Unlike the other notifications, this one passes the address instead of the
					// name.
					notifyUser(3, mAddress);
					return;
				} else if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.data_error".equals(action)) {
					// A data error always drops any partially assembled packet before the error
					// count is checked.
					device.setPacketStart(0);
					device.setReadingPacket(false);
					device.setExtraDataB(null);
					device.setExtraDataA(null);
					device.setHeader(null);
					intent.getByteArrayExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_HEADER");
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
							Intent intent1 = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
							updateDeviceDataService(intent1);
							Timber.d(":GATT Disconnected: DataErrors occured : %d : %s",errorCount,
									mName != null ? mName : "N/A");
							invalidateOptionsMenu();
							notifyUser(2, mName);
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
				} else if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_STATE_AVAILABLE"
						.equals(action)) {
					if (intent
							.hasExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_STATE")) {
						device.setLastTraffic(mTime);
						if (mName.startsWith("GT-XL2-")) {
							byte[] value = intent
									.getByteArrayExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_STATE");
							device.setLastState(value);
							// A 4-byte state stores byte 0 as the speed (the mask keeps all bits);
							// any other length stores 0xFF, which the DATA_A branch treats as
							// unknown speed.
							if (value != null && value.length == 4) {
								device.setFastMode((byte) (value[0] & ~0x00));
							} else {
								device.setFastMode((byte) 0xFF);
							}
							// Bit 0 of byte 2 is the bonded flag and bit 1 the encrypted flag:
							// 0x03 sets both, 0x02 only encrypted.
							device.setBonded((value[2] & 0x01) == 1);
							device.setEncrypted((value[2] & 0x02) == 2);
							Timber.d(
									":ExtraDeviceState: %s : speed = %#x : bonded = %s : encrypted = %s",
									mName, Byte.valueOf(device.isFastMode()),
									(device.isBonded() ? "true" : "false"),
									(device.isEncrypted() ? "true" : "false"));
						}
						// The incoming intent variable is reused for the refresh request; this
						// only happens when the state extra is present.
						intent = new Intent("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA");
						updateDeviceDataService(intent);
					}
					return;
				} else if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.status_error".equals(action)) {
					if (intent
							.hasExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_STATE")) {
						// A status error marks the speed unknown and turns the speed switch off;
						// the user is notified even without the state extra.
						device.setFastMode((byte) 0xFF);
						device.setSpeedSwitch(false);
						Timber.e(
								":ExtraDeviceState: status error : %s : speed = %#x : bonded = %s",
								mName, Integer.valueOf(device.isFastMode()),
								(device.isBonded() ? "true" : "false"));
					}
					notifyUser(3, mAddress);
				} else if ("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					device.setLastTraffic(mTime);
					// A packet is built from three broadcasts in order: header, then DATA_B, then
					// DATA_A; each one carries only one of these extras.
					if (intent.hasExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_HEADER")) {
						// A header is taken only when no packet is in progress; its first byte is
						// stored as the packet type tested after DATA_A.
						if (device.isEmptyDevice()) {
							device.setReceivingData(true);
							byte[] header = intent
									.getByteArrayExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_HEADER");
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
							.hasExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DATA_B")) {
						byte[] scanRecord = intent
								.getByteArrayExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DATA_B");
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
							.hasExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DATA_A")) {
						byte[] scanRecord = intent.getByteArrayExtra("de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_DATA_A");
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
								"de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA");
						intent1.putExtra(
								"de.sample_vendor.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_ADDRESS", mAddress);
						updateDeviceDataService(intent1);
						// After a type-8 packet the speed is checked against the last stored
						// state.
						if(device.getITid() == 8){
							byte[] value = device.getLastState();
							// Bytes are signed, so 0xFF is -1 and needs its own test: a state of
							// 0x02 or 0xFF schedules a switch to slow after 777 ms without a
							// follow-up read, while 0x00 or a negative value reads the state
							// again.
							if(value[0] > 0 || value[0] == (byte)0xFF){
								// Do a delayed switch to SLOW speed
								SpeedWriterRunner speedrunner = new SpeedWriterRunner(mAddress, (byte) 0x00, false);
								Handler mHandler = new Handler();
								mHandler.postDelayed(speedrunner, 777);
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
}
