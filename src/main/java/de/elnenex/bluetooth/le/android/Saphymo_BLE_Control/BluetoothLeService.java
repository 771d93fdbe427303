/*
 * Keeps GATT links to a set of BLE devices keyed by address and reports each event to the app as a
 * broadcast Intent carrying the device address and name. A client binds through LocalBinder, calls
 * initialize, then connect. connect resets each DeviceDataBLE entry and stores one BluetoothGatt
 * per address in the static mBluetoothGatt map, whose changes all run under GattLock.
 * mGattCallback updates the entries and runs findService after discovery to subscribe to
 * notifications. It also chains reads from header to data so that one read per link is pending at
 * a time. reConnect, called repeatedly, detects silent or stalled links and reopens dropped ones,
 * while disconnect and close tear links down.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */

public class BluetoothLeService extends Service {


    public final static String START_SERVICE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.START_SERVICE";
    public final static String STOP_SERVICE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.STOP_SERVICE";
    public final static String ACTION_REFRESH_DATA = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA";


    /**
     * BluetoothLeService() - onCreate()
     *
     */

    @Override
    public void onCreate() {
        // Only logs. No Bluetooth state is prepared here: the adapter and manager arrive later
        // through initialize, and connections through connect.
        super.onCreate();
        Timber.d(":BluetoothLE Service created.");
    } // end public void onCreate()


    /**
     * BluetoothLeService() - onDestroy()
     *
     */

    @Override
    public void onDestroy() {
        // Only logs. Open GATT objects are released by close(), which onUnbind calls, not by this
        // method.
        super.onDestroy();
        Timber.d(":BluetoothLE Service destroyed.");
    } // end public void onDestroy()


    /**
     * True only while reconnectAllowed is set and the entry for addr allows reconnecting. An
     * address missing from mDeviceList makes get return null, and the call then throws a
     * NullPointerException.
     */
    private boolean weMustReconnect(String addr) {
        synchronized (GattLock) {
            return reconnectAllowed && mDeviceList.get(addr).isReconnect();
        }
    } // end private boolean weMustReconnect(String addr)

    /**
     * connect sets this to true, and close() and disconnectAndWait() set it to false. reConnect
     * returns false at once while it is false, so no link is reopened after a deliberate shutdown.
     */
    private boolean reconnectAllowed = false;

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change, service discovery, and value change, ...
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // By the BluetoothGattCallback contract, oldStatus carries the status code of the GATT
        // operation and newStatus the new profile state. Every path that ends the link does the
        // same steps in order: mark the entry not connected, close the BluetoothGatt, remove it
        // from mBluetoothGatt under GattLock, and only then broadcast. reConnect reopens any
        // address missing from the map, so it finds the slot free by the time a receiver reacts.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int oldStatus, int newStatus) {
            // These start as empty strings so the catch block has values to use when reading the
            // device address or name throws.
            String name = "";
            String addr = "";
            String intentAction;
            try {
                Timber.d(":oldStatus="+oldStatus+" NewState="+newStatus);
                super.onConnectionStateChange(gatt, oldStatus, newStatus);
                // The address is read before the name. If getName returns null and trim throws,
                // addr already holds the real key, which the catch block uses to mark the entry
                // lost.
                addr = gatt.getDevice().getAddress().trim();
                name = gatt.getDevice().getName().trim();

                // A failed status combined with any state other than connected counts as an error.
                // Example: status GATT_SUCCESS with STATE_DISCONNECTED skips this branch and
                // reaches the plain disconnected case below. Status GATT_ERROR with
                // STATE_DISCONNECTED lands here and becomes ACTION_GATT_133. A failed status with
                // STATE_CONNECTED is treated as connected.
                if (oldStatus != BluetoothGatt.GATT_SUCCESS && newStatus != BluetoothProfile.STATE_CONNECTED) {
                    // error
                    if (oldStatus == GATT_ERROR || newStatus == GATT_ERROR) {
                        // Both arguments are compared with GATT_ERROR, so either a status or a
                        // state equal to 133 selects this action.
                        intentAction = ACTION_GATT_133;
                        mDeviceList.get(addr).setConnected(false);
                        // After close the BluetoothGatt object cannot be used again, so its map
                        // entry is removed too, and reConnect later creates a new object for this
                        // address.
                        gatt.close();
                        synchronized (GattLock) {
                            mBluetoothGatt.remove(addr);
                        }
                        broadcastUpdate(gatt, intentAction);
                        Timber.d(":mGattCallback:onConnectionStateChange:GATT server cache lost??? ; try again if allowed : " + name + "/" + addr + " : state/new state : " + oldStatus + "/" + newStatus);
                    }
                    else if (newStatus == BluetoothProfile.STATE_DISCONNECTING) {
                        // A failed status while the peer is disconnecting is reported as a lost
                        // link. This is the same action the fallback branch and the catch block
                        // use.
                        intentAction = ACTION_GATT_LOST;
                        mDeviceList.get(addr).setConnected(false);
                        gatt.close();
                        synchronized (GattLock) {
                            mBluetoothGatt.remove(addr);
                        }
                        broadcastUpdate(gatt, intentAction);
                        Timber.d(":mGattCallback:onConnectionStateChange:GATT server operation was not successfull; device is disconnecting : " + name + "/" + addr);
                    }
                    else {
                        // Any other failure is also reported as ACTION_GATT_LOST, for example a
                        // non-zero status other than GATT_ERROR together with STATE_DISCONNECTED.
                        intentAction = ACTION_GATT_LOST;
                        mDeviceList.get(addr).setConnected(false);
                        gatt.close();
                        synchronized (GattLock) {
                            mBluetoothGatt.remove(addr);
                        }
                        broadcastUpdate(gatt, intentAction);
                        Timber.d(":mGattCallback:onConnectionStateChange:GATT server operation was not successfull; try again : " + name + "/" + addr);
                    }
                }
                else if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                    // Reached with STATE_CONNECTED whatever the status. The entry is marked
                    // connected before the broadcast, so a receiver that queries it already sees
                    // the new state.
                    intentAction = ACTION_GATT_CONNECTED;
                    Timber.d( ":mGattCallback:onConnectionStateChange:Connected to GATT server: " + name + " / " + addr);
                    mDeviceList.get(addr).setConnected(true);
                    broadcastUpdate(gatt, intentAction);
                    // Attempts to discover services after successful connection.
                    if (mDeviceList.get(addr).getName().startsWith(ALPHA_E_DIRECTORY_PREFIX)) {
                        gatt.discoverServices();
                        Timber.d(":mGattCallback:onConnectionStateChange:Start service discovery for: " + name + "/" + addr);
                    }
                }
                else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
                    // Disconnected with a success status, which is the normal end after
                    // disconnect(). The entry is torn down like in the error cases but announced
                    // as ACTION_GATT_DISCONNECTED.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    mDeviceList.get(addr).setConnected(false);
                    // Call close() to reset the internal state of the BluetoothGatt and release its resources.
                    gatt.close();
                    synchronized (GattLock) {
                        mBluetoothGatt.remove(addr);
                    }
                    broadcastUpdate(gatt, intentAction);
                    Timber.d(":mGattCallback:onConnectionStateChange:Disconnected from GATT server: " + name + "/" + addr);
                }
            } catch (Exception x) {
                // Any exception in the body ends the link the same way as a failure and reports
                // ACTION_GATT_LOST, so the next reConnect pass may reopen it.
                intentAction = ACTION_GATT_LOST;
                mDeviceList.get(addr).setConnected(false);
                gatt.close();
                synchronized (GattLock) {
                    mBluetoothGatt.remove(addr);
                }
                broadcastUpdate(gatt, intentAction);
                Timber.d(x, ":mGattCallback:onConnectionStateChange:GATT server operation fired Exception: ; try again : " + name + "/" + addr );
            }
        } // end onConnectionStateChange

        // After a successful discovery, findService subscribes to the known characteristics and
        // broadcasts whether enough were found; the generic access lookup after it only logs. A
        // failed discovery is only logged, and only when the device has no cached UUIDs, so no
        // broadcast tells the app about it.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String addr = gatt.getDevice().getAddress().trim();
            String name = gatt.getDevice().getName().trim();

            try {
                super.onServicesDiscovered(gatt, status);

                // If Service discovery successful
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Timber.d(":mGattCallback:onServicesDiscovered:success: received: " + name + "/" + addr + " =" + status);
                    findService(gatt);
                    List<BluetoothGattService> services;
                    // getSupportedGattServices returns null only for a null gatt, so this check
                    // passes whenever the callback supplies a gatt.
                    services = getSupportedGattServices(gatt);
                    if (services != null) {
                        findServiceForConnectionParams(services);
                    }
                }
                else if (gatt.getDevice().getUuids() == null) {
                    Timber.d(":mGattCallback:onServicesDiscovered:error: received: " + name + "/" + addr + " ="+ status);
                }
            }
            catch (Exception x) {
                Timber.d(":onServicesDiscovered Unexpected Error : " + x.getMessage());
                x.printStackTrace();
            }
        } // end onServicesDiscovered

        // Successful reads drive the packet sequence through the entry's readingPacket flag. A
        // header read opens a packet and requests the next part, and the final data read closes it
        // and broadcasts. For GAMMA_T the order is HEADER, DATA_B, DATA_A, then GET_STATE; for
        // ALPHA_E it is HEADER then DATA. Each next read is issued from inside this callback, so
        // one read per link is pending at a time. Failed reads are logged and re-broadcast as
        // error actions.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String addr = gatt.getDevice().getAddress().trim();
            String name = gatt.getDevice().getName().trim();
            String mUUID = characteristic.getUuid().toString();
            // Null for an address missing from mDeviceList. The first use inside the try then
            // throws and the catch only logs, so the sequence stops for that link.
            DeviceDataBLE  mDevice = mDeviceList.get(addr);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mUUID.equals(UUID_ALPHA_E_DATA.toString())) {
                        // Data counts only when a header has opened a packet. The flag is cleared
                        // here, so a second data read without a new header falls to the else
                        // branch below and is only logged.
                        if (mDevice.isReadingPacket()) {
                            mDevice.setReadingPacket(false);
                            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                            // The array is cloned so the Intent holds its own copy of the bytes,
                            // not the characteristic's buffer.
                            byte[] data = characteristic.getValue().clone();
                            // An empty value sends no broadcast, but readingPacket has already
                            // been cleared, so the packet is closed either way.
                            if (data != null && data.length > 0) {
                                intent.putExtra(EXTRA_DATA_A, data);
                                intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                                intent.putExtra(EXTRA_GATT_NAME, name);
                                sendBroadcast(intent);
                            }
                        }
                        else {
                            // A data read that arrives while no packet is open is logged as an
                            // error and its bytes are dropped.
                            Timber.e(":mGattCallback:onCharacteristicRead: unexpected ALPHA_E Characteristic : " + mUUID);
                        }
                    }
                    else if (mUUID.equals(UUID_ALPHA_E_HEADER.toString())) {
                        // A header with no packet open starts one. A header while a packet is
                        // still open means the previous packet never got its data. In that case
                        // the else branch restarts the timing and drops the stored header and
                        // extras of the partial packet. Only this restart case refreshes
                        // lastTraffic and packetStart here.
                        if (!mDevice.isReadingPacket()) {
                            mDevice.setReadingPacket(true);
                        }
                        else {
                            mDevice.setLastTraffic((new Date()).getTime());
                            mDevice.setPacketStart((new Date()).getTime());
                            mDevice.setExtraDataA(null);
                            mDevice.setExtraDataB(null);
                            mDevice.setHeader(null);
                        }
                        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                        byte[] data = characteristic.getValue().clone();
                        if (data != null && data.length > 0) {
                            intent.putExtra(EXTRA_HEADER, data);
                            intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                            intent.putExtra(EXTRA_GATT_NAME, name);
                            sendBroadcast(intent);
                        }
                        // Requesting DATA from inside the header callback keeps one read in flight
                        // on this BluetoothGatt. If the service is missing, getService returns
                        // null and this line throws; the catch logs it and readingPacket stays set
                        // until the next header.
                        gatt.readCharacteristic(gatt.getService(UUID_ALPHA_E_SERVICE).getCharacteristic(UUID_ALPHA_E_DATA));
                        Timber.d(":mGattCallback:onCharacteristicRead:ALPHA_E_HEADER:readCharacteristic: ALPHA_E_DATA : " + UUID_ALPHA_E_DATA.toString());
                    }
                    else if (mUUID.equals(UUID_GAMMA_T_DATA_A.toString())) {
                    // DATA_A is the last data part of a GAMMA_T packet, so it clears readingPacket
                    // and broadcasts under EXTRA_DATA_A.
                    if (mDevice.isReadingPacket()) {
                        mDevice.setReadingPacket(false);
                        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                        byte[] data = characteristic.getValue().clone();
                        if (data != null && data.length > 0) {
                            intent.putExtra(EXTRA_DATA_A, data);
                            intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                            intent.putExtra(EXTRA_GATT_NAME, name);
                            sendBroadcast(intent);
                        }
                    }
                    // Runs after every successful DATA_A read, even one outside a packet. Each
                    // data cycle is therefore followed by a GET_STATE read, whose result comes
                    // back through this callback as ACTION_GT_STATE_AVAILABLE.
                    readDeviceState(addr);
                }
                else if (mUUID.equals(UUID_GAMMA_T_DATA_B.toString())) {
                    // DATA_B is the middle part. It is broadcast but readingPacket stays set, so
                    // the DATA_A read that follows is accepted. A DATA_B read with no packet open
                    // is ignored without a log.
                    if (mDevice.isReadingPacket()) {
                        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                        byte[] data = characteristic.getValue().clone();
                        if (data != null && data.length > 0) {
                            intent.putExtra(EXTRA_DATA_B, data);
                            intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                            intent.putExtra(EXTRA_GATT_NAME, name);
                            sendBroadcast(intent);
                        }
                        // Chains to DATA_A from inside this callback, keeping one read pending on
                        // this link.
                        gatt.readCharacteristic(gatt.getService(UUID_GAMMA_T_SERVICE).getCharacteristic(UUID_GAMMA_T_DATA_A));
                        Timber.d(":mGattCallback:onCharacteristicRead:GAMMA_T_DATA_B:readCharacteristic: GAMMA_T_DATA_A : " + UUID_GAMMA_T_DATA_A.toString());
                    }
                }
                    else if (mUUID.equals(UUID_GAMMA_T_HEADER.toString())) {
                    // Same open-or-restart handling as the ALPHA_E header above, with the same
                    // partial-packet reset.
                    if (!mDevice.isReadingPacket()) {
                        mDevice.setReadingPacket(true);
                    }
                    else {
                        mDevice.setLastTraffic((new Date()).getTime());
                        mDevice.setPacketStart((new Date()).getTime());
                        mDevice.setExtraDataA(null);
                        mDevice.setExtraDataB(null);
                        mDevice.setHeader(null);
                    }
                    Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                    }
                    // GAMMA_T reads DATA_B next, and DATA_A follows from the DATA_B branch. The
                    // full order is HEADER, DATA_B, DATA_A, GET_STATE.
                    gatt.readCharacteristic(gatt.getService(UUID_GAMMA_T_SERVICE).getCharacteristic(UUID_GAMMA_T_DATA_B));
                    Timber.d(":mGattCallback:onCharacteristicRead:GAMMA_T_HEADER:readCharacteristic: GAMMA_T_DATA_B : " + UUID_GAMMA_T_DATA_B.toString());
                }
                    else if (mUUID.equals(UUID_GAMMA_T_GET_STATE.toString())) {
                    // Result of readDeviceState. The raw state bytes go out under
                    // EXTRA_DEVICE_STATE without interpretation.
                    Intent intent = new Intent(ACTION_GT_STATE_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DEVICE_STATE, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                    }
                    Timber.d(":mGattCallback:onCharacteristicRead:GAMMA_T_GET_STATE:readCharacteristic: " + UUID_GAMMA_T_GET_STATE.toString());
                }
                else if (mUUID.equals(UUID_GAMMA_T_CBC_KEY.toString())) {
                    // Result of readDeviceCBCKey. The raw key bytes go out under
                    // EXTRA_DEVICE_CBC_KEY.
                    Intent intent = new Intent(ACTION_GT_CBC_KEY_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DEVICE_CBC_KEY, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                    }
                    Timber.d(":mGattCallback:onCharacteristicRead:GAMMA_T_CBC_KEY:readCharacteristic: " + UUID_GAMMA_T_CBC_KEY.toString());
                }
                else {
                    // Any other characteristic read successfully is only logged, for example
                    // SEND_DATA or SET_STATE.
                    Timber.e(":mGattCallback:onCharacteristicRead: unexpected GAMMA_T Characteristic : " + mUUID);
                }
            }
            else {
                // The status checks below only choose the log text; no bonding or retry starts
                // here. Insufficient authentication is logged only when the device has no bond at
                // all.
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    if( gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                        Timber.d(":mGattCallback:onCharacteristicRead ERROR : BONDING_REQUIRED: " + name + "/" + addr + " =" + status);
                    }
                }
                else if (status == GATT_AUTH_FAIL) {
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : GATT_AUTH_FAIL: " + name + "/" + addr + " =" + status);
                }
                else if (status == GATT_ERROR) {
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : GATT_ERROR: " + name + "/" + addr + " =" + status);
                }
                else {
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : UNKNOWN_ERROR: " + name + "/" + addr + " =" + status);
                }
                // Failed reads are still broadcast under ACTION_DATA_ERROR for header and data
                // parts, also when the characteristic never held a value. Bytes it holds go under
                // the same extra key as the success path, so a receiver can tell which part failed. readingPacket is left as it is; if it was set, the next
                // header takes the restart branch and clears the partial packet.
                if (mUUID.equals(UUID_ALPHA_E_DATA.toString())) {
                    Intent intent = new Intent(ACTION_DATA_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DATA_A, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : DATA :" + name + "/" + addr + " =" + status);
                } else if (mUUID.equals(UUID_ALPHA_E_HEADER.toString())) {
                    Intent intent = new Intent(ACTION_DATA_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : HEADER :" + name + "/" + addr + " =" + status);
                } else if (mUUID.equals(UUID_GAMMA_T_DATA_A.toString())) {
                    Intent intent = new Intent(ACTION_DATA_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DATA_A, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : DATA_A :" + name + "/" + addr + " =" + status);
                } else if (mUUID.equals(UUID_GAMMA_T_DATA_B.toString())) {
                    Intent intent = new Intent(ACTION_DATA_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DATA_B, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : DATA_B :" + name + "/" + addr + " =" + status);
                } else if (mUUID.equals(UUID_GAMMA_T_HEADER.toString())) {
                    Intent intent = new Intent(ACTION_DATA_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : HEADER :" + name + "/" + addr + " =" + status);
                } else if (mUUID.equals(UUID_GAMMA_T_GET_STATE.toString())) {
                    // State and key read failures use their own actions, ACTION_STATUS_ERROR and
                    // ACTION_CBC_ERROR, with the same extra keys as their success results.
                    Intent intent = new Intent(ACTION_STATUS_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DEVICE_STATE, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : STATE :" + name + "/" + addr + " =" + status);
                } else if (mUUID.equals(UUID_GAMMA_T_CBC_KEY.toString())) {
                    Intent intent = new Intent(ACTION_CBC_ERROR);
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DEVICE_CBC_KEY, data.clone());
                    }
                    intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                    intent.putExtra(EXTRA_GATT_NAME, name);
                    sendBroadcast(intent);
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : CBC :" + name + "/" + addr + " =" + status);
                } else {
                    Timber.d(":mGattCallback:onCharacteristicRead ERROR : " + name + "/" + addr + " =" + status + " Characteristic ID was wrong: " + characteristic.getUuid().toString());
                }
            }
            }
            catch (Exception x) {
                Timber.d(":onCharacteristicRead: Unexpected Error : " + x.getMessage());
                x.printStackTrace();
            }
        }// end onCharacteristicRead

        // Handles notifications. A header notification opens or restarts a packet like a header
        // read and starts the same read chain. GET_STATE and CBC_KEY notifications are broadcast
        // the same way as their read results. Notifications from any other characteristic,
        // including the data parts, are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String addr;
            String name;
            String mUUID;
            try {
                addr = gatt.getDevice().getAddress().trim();
                name = gatt.getDevice().getName().trim();
                mUUID = characteristic.getUuid().toString();
                // Null when the address is not in mDeviceList. The header branches then throw
                // before broadcasting and the GET_STATE branch after it; the catch only logs.
                DeviceDataBLE mDevice = mDeviceList.get(addr);
                if (mUUID.equals(UUID_ALPHA_E_HEADER.toString())) {
                    if (!mDevice.isReadingPacket()) {
                        mDevice.setReadingPacket(true);
                    }
                    else {
                        mDevice.setLastTraffic((new Date()).getTime());
                        mDevice.setPacketStart((new Date()).getTime());
                        mDevice.setExtraDataA(null);
                        mDevice.setExtraDataB(null);
                        mDevice.setHeader(null);
                    }
                    Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                        // Unlike the read path, the data read starts only when the header bytes
                        // are non-empty. An empty header notification leaves readingPacket set
                        // with no read pending.
                        gatt.readCharacteristic(gatt.getService(UUID_ALPHA_E_SERVICE).getCharacteristic(UUID_ALPHA_E_DATA));
                        Timber.d(":mGattCallback:onCharacteristicChanged:ALPHA_E_HEADER:readCharacteristic: ALPHA_E_DATA : " +UUID_ALPHA_E_DATA.toString());
                    }
                }
                else if (mUUID.equals(UUID_GAMMA_T_HEADER.toString())) {
                    if (!mDevice.isReadingPacket()) {
                        mDevice.setReadingPacket(true);
                    }
                    else {
                        mDevice.setLastTraffic((new Date()).getTime());
                        mDevice.setPacketStart((new Date()).getTime());
                        mDevice.setExtraDataA(null);
                        mDevice.setExtraDataB(null);
                        mDevice.setHeader(null);
                    }
                    Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                        // Starts the GAMMA_T chain at DATA_B, just as the header read path does.
                        gatt.readCharacteristic(gatt.getService(UUID_GAMMA_T_SERVICE).getCharacteristic(UUID_GAMMA_T_DATA_B));
                        Timber.d(":mGattCallback:onCharacteristicChanged:GAMMA_T_HEADER:readCharacteristic: GAMMA_T_DATA_B : " +UUID_GAMMA_T_DATA_B.toString());
                    }
                }
                else if (mUUID.equals(UUID_GAMMA_T_GET_STATE.toString())) {
                    Intent intent = new Intent(ACTION_GT_STATE_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DEVICE_STATE, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                    }
                    // State notifications refresh lastTraffic, which reConnect compares against
                    // the lost window. CBC_KEY notifications below do not refresh it.
                    mDevice.setLastTraffic((new Date()).getTime());
                    Timber.d(":mGattCallback:onCharacteristicChanged:GAMMA_T_GET_STATE:readCharacteristic: " + UUID_GAMMA_T_GET_STATE.toString());
                }
                else if (mUUID.equals(UUID_GAMMA_T_CBC_KEY.toString())) {
                    Intent intent = new Intent(ACTION_GT_CBC_KEY_AVAILABLE);
                    byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DEVICE_CBC_KEY, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, addr);
                        intent.putExtra(EXTRA_GATT_NAME, name);
                        sendBroadcast(intent);
                    }
                    Timber.d(":mGattCallback:onCharacteristicChanged:GAMMA_T_CBC_KEY:readCharacteristic: " + UUID_GAMMA_T_CBC_KEY.toString());
                }
            }
            catch (Exception x) {
                Timber.d(":onCharacteristicChanged: Unexpected Error : "+x.getMessage());
                x.printStackTrace();
            }
        } // end onCharacteristicChanged

        // Only logs. The status is not checked, so a failed write from writeSpeedToCommand or
        // writeBondingKeyToCommand produces no broadcast.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                String addr = gatt.getDevice().getAddress().trim();
                String name = gatt.getDevice().getName().trim();
                Timber.d(":mGattCallback:OnCharacteristicWrite: " + name + "/" + addr + " =" + characteristic.toString());
            }
                catch (Exception x) {
                    Timber.d(":onCharacteristicWrite: Unexpected Error : "+x.getMessage());
                    x.printStackTrace();
                }
        } // end onCharacteristicWrite

        // Only logs the device; this class issues no descriptor reads.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String addr = gatt.getDevice().getAddress().trim();
            String name = gatt.getDevice().getName().trim();
            Timber.d(":mGattCallback:onDescriptorRead: " + name+"/"+addr);
        } // end onDescriptorRead

        // The descriptor writes issued by setCharacteristicNotification and
        // setCharacteristicIndication end here, and their status is not checked; the next write
        // waiting for this link goes out.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String addr = gatt.getDevice().getAddress().trim();
            String name = gatt.getDevice().getName().trim();
            Timber.d(":mGattCallback:onDescriptorWrite: " + name+"/"+addr);
            writeNextDescriptor(gatt);
        } // end onDescriptorWrite

        // On success the value is stored in the DeviceDataBLE entry and a broadcast with only
        // address and name goes out; the Intent itself holds no RSSI value. Failed reads are
        // dropped without a log.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String addr = gatt.getDevice().getAddress().trim();
                mDeviceList.get(addr).setRssi(rssi);
                broadcastUpdate(gatt, ACTION_RSSI_AVAILABLE);
            }
        } // end onReadRemoteRssi

        // Only logs; this class never begins a reliable write.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            String addr = gatt.getDevice().getAddress().trim();
            String name = gatt.getDevice().getName().trim();
            Timber.d(":mGattCallback:onReliableWriteCompleted: " + name+"/"+addr);
        } // end onReliableWriteCompleted
    };

    /**
     * Walks the discovered services and handles each known characteristic: those of the ALPHA_E or
     * GAMMA_T service and the connection-parameter characteristic of the generic access service.
     * For each one it enables notification if the properties allow it, otherwise indication, and
     * adds to count. The final total decides between ACTION_GATT_SERVICES_DISCOVERED and
     * ACTION_GATT_SERVICES_NOT_DISCOVERED.
     */
    public void findService(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServices = gatt.getServices();
        List<BluetoothGattCharacteristic> gattCharacteristics;
        int count = 0;
        boolean isAlphaE = false;
        boolean isGammaT = false;

        try {
            Timber.d(":Count is:" + gattServices.size());
            for (BluetoothGattService gattService : gattServices) {
                Timber.d(gattService.getUuid().toString());
                String S_UUID = gattService.getUuid().toString();
                // Service and characteristic UUIDs are compared as strings ignoring case, so
                // upper- or lower-case hex digits both match.
                if (S_UUID.equalsIgnoreCase(UUID_ALPHA_E_SERVICE.toString())) {
                    Timber.d(UUID_ALPHA_E_SERVICE.toString());
                    gattCharacteristics = gattService.getCharacteristics();
                    Timber.d(":Count is:" + gattCharacteristics.size());
                    isAlphaE = true;

                    for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                        // These are property bit masks: 16 equals
                        // BluetoothGattCharacteristic.PROPERTY_NOTIFY and 32 equals
                        // PROPERTY_INDICATE. When both bits are set, notification wins. A matching
                        // characteristic with neither bit still adds to count.
                        final int pValue = gattCharacteristic.getProperties();
                        final String id = gattCharacteristic.getUuid().toString();

                        if (id.equalsIgnoreCase(UUID_ALPHA_E_RESPONSE.toString())) {
                            Timber.d(id);
                            Timber.d(TAG, UUID_ALPHA_E_RESPONSE.toString());
                            // These public fields are overwritten by each match and shared by all
                            // devices. After discovery they hold the last matching characteristic
                            // of the last device processed.
                            mNotifyCharacteristic_Response = gattCharacteristic;
                            if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                setCharacteristicNotification(gatt, gattCharacteristic, true);
                            }
                            else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                setCharacteristicIndication(gatt, gattCharacteristic, true);
                            }
                            ++count;
                        }
                        else if (id.equalsIgnoreCase(UUID_ALPHA_E_DATA.toString())) {
                            Timber.d(id);
                            Timber.d(UUID_ALPHA_E_DATA.toString());
                            mNotifyCharacteristic_Response = gattCharacteristic;
                            if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                setCharacteristicNotification(gatt, gattCharacteristic, true);
                            }
                            else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                setCharacteristicIndication(gatt, gattCharacteristic, true);
                            }
                            ++count;
                        }
                        else {
                            if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(UUID_ALPHA_E_HEADER.toString())) {
                                Timber.d(id);
                                Timber.d(UUID_ALPHA_E_HEADER.toString());
                                mNotifyCharacteristic_Header = gattCharacteristic;
                                if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                    setCharacteristicNotification(gatt, gattCharacteristic, true);
                                } else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                    setCharacteristicIndication(gatt, gattCharacteristic, true);
                                }
                                ++count;
                            }
                        }
                    }
                }
                else if (S_UUID.equalsIgnoreCase(UUID_GAMMA_T_SERVICE.toString())) {
                    // GAMMA_T has eight known characteristics, matching GAMMA_T_CHARACTERISTICS:
                    // SEND_DATA, DATA_A, DATA_B, HEADER, SET_STATE, GET_STATE, CBC_KEY and
                    // BONDING_KEY. The ALPHA_E branch above knows three, matching
                    // ALPHA_E_CHARACTERISTICS.
                    Timber.d(UUID_GAMMA_T_SERVICE.toString());
                    gattCharacteristics = gattService.getCharacteristics();
                    Timber.d(":Count is:" + gattCharacteristics.size());
                    isGammaT = true;

                    for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        final int pValue = gattCharacteristic.getProperties();
                        final String id = gattCharacteristic.getUuid().toString();

                        if (id.equalsIgnoreCase(UUID_GAMMA_T_SEND_DATA.toString())) {
                            Timber.d(id);
                            Timber.d(TAG, UUID_GAMMA_T_SEND_DATA.toString());
                            mNotifyCharacteristic_Response = gattCharacteristic;
                            if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                setCharacteristicNotification(gatt, gattCharacteristic, true);
                            } else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                setCharacteristicIndication(gatt, gattCharacteristic, true);
                            }
                            ++count;
                        } else {
                            if (id.equalsIgnoreCase(UUID_GAMMA_T_DATA_A.toString())) {
                                Timber.d(id);
                                Timber.d(UUID_GAMMA_T_DATA_A.toString());
                                mNotifyCharacteristic_Data = gattCharacteristic;
                                if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                    setCharacteristicNotification(gatt, gattCharacteristic, true);
                                } else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                    setCharacteristicIndication(gatt, gattCharacteristic, true);
                                }
                                ++count;
                            } else {
                                if (id.equalsIgnoreCase(UUID_GAMMA_T_DATA_B.toString())) {
                                    Timber.d(id);
                                    Timber.d(UUID_GAMMA_T_DATA_B.toString());
                                    mNotifyCharacteristic_Data = gattCharacteristic;
                                    if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                        setCharacteristicNotification(gatt, gattCharacteristic, true);
                                    } else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                        setCharacteristicIndication(gatt, gattCharacteristic, true);
                                    }
                                    ++count;
                                } else {
                                    if (id.equalsIgnoreCase(UUID_GAMMA_T_HEADER.toString())) {
                                        Timber.d(id);
                                        Timber.d(UUID_GAMMA_T_HEADER.toString());
                                        mNotifyCharacteristic_Header = gattCharacteristic;
                                        if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                            setCharacteristicNotification(gatt, gattCharacteristic, true);
                                        } else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                            setCharacteristicIndication(gatt, gattCharacteristic, true);
                                        }
                                        ++count;
                                    } else {
                                        if (id.equalsIgnoreCase(UUID_GAMMA_T_SET_STATE.toString())) {
                                            Timber.d(id);
                                            Timber.d(UUID_GAMMA_T_SET_STATE.toString());
                                            mNotifyCharacteristic_Header = gattCharacteristic;
                                            if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                                setCharacteristicNotification(gatt, gattCharacteristic, true);
                                            }
                                            else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                                setCharacteristicIndication(gatt, gattCharacteristic, true);
                                            }
                                            ++count;
                                        } else {
                                            if (id.equalsIgnoreCase(UUID_GAMMA_T_GET_STATE.toString())) {
                                                Timber.d(id);
                                                Timber.d(UUID_GAMMA_T_GET_STATE.toString());
                                                mNotifyCharacteristic_Header = gattCharacteristic;
                                                if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                                    setCharacteristicNotification(gatt, gattCharacteristic, true);
                                                }
                                                else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                                    setCharacteristicIndication(gatt, gattCharacteristic, true);
                                                }
                                                ++count;
                                            } else {
                                                if (id.equalsIgnoreCase(UUID_GAMMA_T_CBC_KEY.toString())) {
                                                    Timber.d(id);
                                                    Timber.d(UUID_GAMMA_T_CBC_KEY.toString());
                                                    mNotifyCharacteristic_Header = gattCharacteristic;
                                                    if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                                        setCharacteristicNotification(gatt, gattCharacteristic, true);
                                                    }
                                                    else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                                        setCharacteristicIndication(gatt, gattCharacteristic, true);
                                                    }
                                                    ++count;
                                                } else {
                                                    if (id.equalsIgnoreCase(UUID_GAMMA_T_BONDING_KEY.toString())) {
                                                        Timber.d(id);
                                                        Timber.d(UUID_GAMMA_T_BONDING_KEY.toString());
                                                        mNotifyCharacteristic_Header = gattCharacteristic;
                                                        if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                                            setCharacteristicNotification(gatt, gattCharacteristic, true);
                                                        } else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                                            setCharacteristicIndication(gatt, gattCharacteristic, true);
                                                        }
                                                        ++count;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (gattService.getUuid().toString().equalsIgnoreCase(DEVICE_GENERIC_ACCESS_SERVICE.toString())) {
                    // In the generic access service every characteristic adds one to count, and
                    // the connection-parameter characteristic adds one more on top.
                    Timber.d(DEVICE_GENERIC_ACCESS_SERVICE.toString());
                    gattCharacteristics = gattService.getCharacteristics();
                    Timber.d(":Count is:" + gattCharacteristics.size());

                    for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CONN_CHARACTERISTIC_UUID.toString())) {
                            final int pValue = gattCharacteristic.getProperties();
                            final String id = gattCharacteristic.getUuid().toString();
                            Timber.d(gattCharacteristic.getUuid().toString());
                            Timber.d(CONN_CHARACTERISTIC_UUID.toString());

                            mNotifyCharacteristic_Response = gattCharacteristic;
                            if ((pValue & PROPERTY_NOTIFY) == PROPERTY_NOTIFY) {
                                setCharacteristicNotification(gatt, gattCharacteristic, true);
                            }
                            else if ((pValue & PROPERTY_INDICATE) == PROPERTY_INDICATE) {
                                setCharacteristicIndication(gatt, gattCharacteristic, true);
                            }
                            ++count;
                        }
                        ++count;

                    }
                }
            }
            // The required count is the device type's characteristic number plus
            // DEVICE_GENERIC_ACCESS_SERVICE_CHARACTERISTICS. ALPHA_E wins if both services appear,
            // and 129 applies when neither does. Example: an ALPHA_E device with its 3
            // characteristics and a 3-characteristic generic access service that includes the
            // connection-parameter one gives 3 + 3 + 1 = 7. The threshold is 3 + 1 = 4, so
            // discovery is announced.
            if (count >= ((isAlphaE ? ALPHA_E_CHARACTERISTICS : (isGammaT ? GAMMA_T_CHARACTERISTICS : 129)) + DEVICE_GENERIC_ACCESS_SERVICE_CHARACTERISTICS)) {
                broadcastUpdate(gatt, ACTION_GATT_SERVICES_DISCOVERED);
            }
            else {
                broadcastUpdate(gatt, ACTION_GATT_SERVICES_NOT_DISCOVERED);
            }
        }
        catch (Exception x) {
            // An exception anywhere in the walk sends neither broadcast, so the app hears nothing
            // about this discovery.
            Timber.d(":onFindService: Unexpected Error : "+x.getMessage());
            x.printStackTrace();
        }
    } // end findService

    /**
     * Announces a state change with only EXTRA_GATT_ADDRESS and EXTRA_GATT_NAME. A null device
     * name makes trim throw, and that exception goes to the caller.
     */
    private void broadcastUpdate(BluetoothGatt gatt, final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
        sendBroadcast(intent);
    } // end broadcastUpdate (action)

    /**
     * Same as the two-argument form, plus the integer stored under EXTRA_INT_DATA.
     */
    private void broadcastUpdate(BluetoothGatt gatt, final String action, final int rssi) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_INT_DATA, rssi);
        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
        sendBroadcast(intent);
    }// end broadcastUpdate (rssi)

    /**
     * Builds a data Intent from a characteristic's current value. It chooses EXTRA_DATA_A,
     * EXTRA_DATA_B or EXTRA_HEADER by UUID, exactly as onCharacteristicRead does. Only
     * ACTION_DATA_AVAILABLE is handled; any other action, an unknown UUID or an empty value sends
     * nothing.
     */
    private void broadcastUpdate(BluetoothGatt gatt, final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent;
        try {
            if (action.equalsIgnoreCase(ACTION_DATA_AVAILABLE)){
                if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_ALPHA_E_DATA.toString())) {
                    // for ALPHA.E
                    intent = new Intent(action);
                    final byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DATA_A, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
                        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
                        sendBroadcast(intent);
                    }
                }
                else if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_ALPHA_E_HEADER.toString())) {
                    // for ALPHA.E
                    intent = new Intent(action);
                    final byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
                        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
                        sendBroadcast(intent);
                    }
                }
                else if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_GAMMA_T_DATA_A.toString())) {
                    // for GAMMA.T DATA_A
                    intent = new Intent(action);
                    final byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DATA_A, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
                        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
                        sendBroadcast(intent);
                    }
                }
                else if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_GAMMA_T_DATA_B.toString())) {
                    // for GAMMA.T DATA_B
                    intent = new Intent(action);
                    final byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_DATA_B, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
                        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
                        sendBroadcast(intent);
                    }
                }
                else if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_GAMMA_T_HEADER.toString())) {
                    // for GAMMA.T HEADER
                    intent = new Intent(action);
                    final byte[] data = characteristic.getValue().clone();
                    if (data != null && data.length > 0) {
                        intent.putExtra(EXTRA_HEADER, data);
                        intent.putExtra(EXTRA_GATT_ADDRESS, gatt.getDevice().getAddress().trim());
                        intent.putExtra(EXTRA_GATT_NAME, gatt.getDevice().getName().trim());
                        sendBroadcast(intent);
                    }
                }
            }
       }
       catch (Exception x) {
            Timber.d(":onBroadcastUpdate: Unexpected Error : "+x.getMessage());
            x.printStackTrace();
        }
    } // //end broadcastUpdate()

    /**
     * Gives an in-process client direct access to the service object after binding. getService is
     * package-private, so only classes in this package can call it.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Every bind receives the same LocalBinder instance, created once with the service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    /**
     * When the last client unbinds, every link is closed and reconnecting is disabled before the
     * default result is returned.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Both references are stored before the check, so a disabled adapter is kept even though false
     * is returned. connect and the other methods check only that the adapter is non-null, not that
     * it is enabled.
     */
    public boolean initialize(final BluetoothManager manager, final BluetoothAdapter adapter) {
        mBluetoothManager = manager;
        mBluetoothAdapter = adapter;

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Timber.d(":Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    } // end public boolean initialize()

    // GATT Cache Workaround:
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Calls the hidden refresh method of BluetoothGatt by reflection and returns its Boolean
        // result. getMethod throws rather than returning null when the method is absent, so that
        // case and any failure of invoke end in the catch and give false.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception x) {
            Timber.e(x, "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Opens a GATT connection to every device of the given list.
     *
     * @param addresses devices to connect, keyed by address
     *
     * @return false if the adapter is not initialized or the list is empty
     *
     */
    public boolean connect(HashMap<String, DeviceDataBLE> addresses, final long linkTimeout, long connectTimeout) {
        if (mBluetoothAdapter == null || addresses == null || addresses.size() == 0) {
            Timber.d(":BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // If any entry is already in mBluetoothGatt, the new map and timeouts are ignored and
        // reConnect's result is returned instead. A new device list takes effect only once the map
        // is empty, for example after close().
        if (isActive()) {
            Timber.d(":BluetoothAdapter active; use reconnect() to allow new connect()");
            return reConnect();
        }
        // Both timeouts are static, so they apply to every instance and every device until the
        // next connect replaces them.
        mBleTimeout = linkTimeout;
        BluetoothDevice device;
        mConnectTimeout = connectTimeout;
        // The caller's map is kept by reference, not copied. reConnect removes entries from it
        // when a device may not reconnect, and the caller sees those removals.
        mDeviceList = addresses;
        Set<String> addr;
        if (mBluetoothGatt.size() > 0) {
            disconnect();
            synchronized (GattLock) {
                mBluetoothGatt.clear();
            }
        }
        int i = 0;
        addr = mDeviceList.keySet();
        Object[] addressList = addr.toArray();
        // Set before the loop so reConnect may act on these devices as soon as it is called.
        reconnectAllowed = true;
        try {
            for (i = 0; i < addressList.length; i++) {
                // Keys are trimmed before lookup, so a key with surrounding spaces finds no entry.
                // The resulting NullPointerException is caught below and ends the loop, leaving
                // the remaining addresses without a connection attempt.
                String address = ((String) addressList[i]).trim();
                // Reset the state of the device before connecting.
                DeviceDataBLE bleDevice = mDeviceList.get(address);
                bleDevice.setReconnecting(false);
                bleDevice.setConnected(false);
                bleDevice.setBonded(false);
                bleDevice.setEncrypted(false);
                bleDevice.setGatt(false);
                bleDevice.setReceivingData(false);
                bleDevice.setLastCycle(0L);
                bleDevice.setLastTraffic(0L);
                bleDevice.setReadingPacket(false);
                bleDevice.setHeader(null);
                bleDevice.setExtraDataA(null);
                // connecting marks the start phase. reConnect applies the connect timeout only
                // while this is set and the manager does not report the device connected.
                bleDevice.setConnecting(true);

                // getRemoteDevice throws IllegalArgumentException for a malformed address rather
                // than returning null. That exception lands in the outer catch and stops the loop,
                // yet connect still returns true.
                device = mBluetoothAdapter.getRemoteDevice(address);
                // Any existing bond or bonding in progress is removed before connecting, so each
                // session starts unbonded.
                unpairDevice(device);
                if (device == null) {
                    Timber.d(":Device not found in DeviceList.  Unable to connect:" + address);
                } else {
                    // We want to connect to the GATT Server on the device.
                    Timber.d(":Trying to create a new connection: " + address);

                    // Devices named with GAMMA_T_DIRECTORY_PREFIX get the entry's pin set as the
                    // PIN before the connection starts. The pin is converted to bytes with the
                    // platform default charset.
                    if (bleDevice.getName().startsWith(GAMMA_T_DIRECTORY_PREFIX)) {
                        device.setPin(bleDevice.pin.getBytes());
                    }

                    // autoConnect false asks for a direct connection. The calling thread then
                    // sleeps 444 ms before connect() and 888 ms after it, about 1.3 s per device;
                    // three devices block the caller for about 4 s.
                    final BluetoothGatt gatt = device.connectGatt(this.getApplicationContext(), false, mGattCallback);
                    Thread.sleep(444L);
                    gatt.connect();
                    synchronized (GattLock) {
                        // Stored under the trimmed address, which is the key every other method
                        // uses for lookups.
                        mBluetoothGatt.put(address, gatt);
                    }
                    // Timeout connect if it does not respond
                    bleDevice.setLastTraffic((new Date()).getTime());
                    // The lastTraffic stamp set just above starts the window that reConnect
                    // compares with mConnectTimeout. An InterruptedException here is swallowed and
                    // the loop goes on.
                    try{ Thread.sleep(888L); } catch (InterruptedException e) {}

                }
            }
        } catch (Exception x) {
            Timber.d(":connect: Unexpected Error : %s", x.getMessage());
            x.printStackTrace();
        }
        return true;
    }


    /**
     * Each call is one supervision pass over every address in mDeviceList. For an address with a
     * map entry, the manager's connection state decides what happens. A connected or
     * no-longer-connecting device is forced to disconnect when silent beyond its lost window. A
     * device stuck connecting past mConnectTimeout has its entry closed and removed. An address
     * without an entry gets a fresh connection if its DeviceDataBLE allows reconnecting, otherwise
     * it is dropped from mDeviceList.
     */
    public boolean reConnect() {
        String address = "";
        long now = 0L;
        BluetoothDevice device;
        Object[] addressList;
        // mBluetoothGatt is a static final map and never null. The other checks stop the pass
        // before connect has run, or after close or disconnectAndWait.
        if ((mBluetoothAdapter == null || mBluetoothGatt == null || mDeviceList == null || mDeviceList.size() == 0 || !reconnectAllowed)) {
            Timber.d(":rConnect:BluetoothAdapter not initialized or unspecified address or reconnect locked");
            return false;
        }
        Set<String> addr = mDeviceList.keySet();
        // Keys are copied to an array first, so entries removed from mDeviceList during the pass
        // do not disturb the iteration.
        addressList = addr.toArray();
        try {
            for (int i = 0; i < addressList.length; i++) {
                address = ((String) addressList[i]).trim();
                boolean yes;
                synchronized (GattLock) {
                    yes = mBluetoothGatt.containsKey(address);
                }
                if (yes) {
                    BluetoothGatt mGatt;
                    synchronized (GattLock) {
                        mGatt = mBluetoothGatt.get(address.trim());
                    }
                    BluetoothDevice mDevice;
                    if (mGatt != null) {
                        mDevice = mGatt.getDevice();
                        if (mDevice != null) {
                            int state;
                            try {
                                // An exception from the manager here closes and removes the entry.
                                // The next pass then treats the address as disconnected and
                                // reopens it.
                                state = mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
                            }
                            catch
                                    (Exception x) {
                                Timber.d(x, ":Trying to reConnect: device undefined: dead object detected : %s", address);
                                mGatt.close();
                                    synchronized (GattLock) {
                                        mBluetoothGatt.remove(address);
                                    }
                                Timber.d( ":Trying to reConnect: device undefined: %s", address);
                                continue;
                            }
                            DeviceDataBLE bleDevice = mDeviceList.get(address);
                            boolean lost = false;
                            // lastCycle is in seconds. If lastCycle * 1000 is at least minCycle
                            // (15000 ms), the lost window is getBleLost of that cycle; otherwise
                            // it is getBleLost(mBleTimeout). Example: lastCycle 30 gives 30000 +
                            // 45000 + 30000 = 105000 ms. lastCycle 0 with the default 60333 ms
                            // gives 60333 + 45000 + 60000 = 165333 ms.
                            now = (new Date()).getTime();
                            long lastCycle = bleDevice.getLastCycle();

                            // The lost check applies when the manager reports the device
                            // connected, or when its entry is no longer in the connecting phase.
                            // Otherwise the connect-timeout branch below runs.
                            if (state == BluetoothProfile.STATE_CONNECTED || (!bleDevice.isConnecting())) {
                                // Lost, timeout
                                if (lastCycle * 1000L >= minCycle) {
                                    //  BLE-Lost: SendCycle increased
                                    if (now - bleDevice.getLastTraffic() > getBleLost(lastCycle * 1000L)) {
                                        lost = true;
                                        Timber.d(":'BLE-Lost' detected, cycle time window timeout: " + lastCycle + "s : " + address + " : " + bleDevice.getName());
                                    }
                                } else {
                                    //  BLE-Lost: Timeout
                                    if (now - bleDevice.getLastTraffic() > getBleLost(mBleTimeout)) {
                                        lost = true;
                                        Timber.d(":'BLE-Lost' detected,  timeout: " + lastCycle + "s : " + address + " : " + bleDevice.getName());
                                    }
                                }
                                if (lost) {
                                    // Resetting lastTraffic keeps the next pass from firing again
                                    // while the disconnect completes. The disconnect's callback
                                    // closes and removes the entry, and a later pass then reopens
                                    // the address.
                                    bleDevice.setLastTraffic(now);
                                    if (mGatt != null) {
                                        bleDevice.setConnected(false);
                                        mGatt.disconnect();
                                        Timber.d(":'BLE-Lost' detected, Force RE-Connect: " + address + " : " + bleDevice.getName());
                                    } else {
                                        bleDevice.setConnected(false);
                                        Timber.d(":'BLE-Lost' detected, Force RE-Connect: ERROR: gatt invalid" + address + " : " + bleDevice.getName());
                                    }
                                }
                            } else {
                                // Timeout while connecting
                                if (now - bleDevice.getLastTraffic() > mConnectTimeout) {
                                    // Example: with the default mConnectTimeout of 120444 ms, a
                                    // device still connecting about two minutes after its
                                    // lastTraffic stamp is closed and removed here. The next pass
                                    // then starts a new attempt.
                                    synchronized (GattLock) {
                                        if (mBluetoothGatt.containsKey(address)) {
                                            mGatt.close();
                                            mBluetoothGatt.remove(address);
                                            bleDevice.setConnected(false);
                                        }
                                    }
                                    Timber.d( ":Connection Timeout: Trying to connect again: %s : %s", address, bleDevice.getName());
                                }
                                // A device still inside its connect window is left alone for this
                                // pass.
                                continue;
                            }
                        } else {
                            // A gatt without a device is closed and removed, so a later pass
                            // reconnects the address.
                            mGatt.close();
                            synchronized (GattLock) {
                                    mBluetoothGatt.remove(address);
                                }
                            Timber.d( ":Trying to reConnect: device undefined: %s", address);
                            continue;
                        }
                    } else {
                        // A null map value is removed so the next pass treats the address as not
                        // connected.
                        Timber.d( ":Trying to reConnect: ERROR gatt undefined: %s", address );
                        synchronized (GattLock) {
                            mBluetoothGatt.remove(address);
                        }
                        continue;
                    }
                }
                else {
                    // There is no entry in mBluetoothGatt: the device was never opened, was torn
                    // down by a callback, or was removed above.
                    device = mBluetoothAdapter.getRemoteDevice(address);
                    if (device == null) {
                        Timber.d( ":Device not found.  Unable to connect: %s", address);
                    } else {
                        // mDeviceList can shrink during the pass through the removal below; once
                        // it is empty, the pass ends with false.
                        if (mDeviceList.isEmpty()) {
                            return false;
                        }
                        address = address.trim();
                        if (mDeviceList.containsKey(address)) {
                            DeviceDataBLE bleDevice = mDeviceList.get(address);
                            if (bleDevice.isReconnect()) {
                                // Same reset as in connect, except that reconnecting is set.
                                // lastTraffic is zeroed and then stamped with the current time, so
                                // the connect timeout counts from this moment.
                                bleDevice.setReconnecting(true);
                                bleDevice.setConnected(false);
                                bleDevice.setBonded(false);
                                bleDevice.setEncrypted(false);
                                bleDevice.setGatt(false);
                                bleDevice.setReceivingData(false);
                                bleDevice.setLastCycle(0L);
                                bleDevice.setLastTraffic(0L);
                                bleDevice.setHeader(null);
                                bleDevice.setExtraDataA(null);
                                bleDevice.setConnecting(true);
                                bleDevice.setLastTraffic((new Date()).getTime());
                                bleDevice.setReadingPacket(false);
                                // Unlike connect, no unpairing, PIN setting or sleeps happen here,
                                // and the map entry is stored before connect() is called.
                                final BluetoothGatt gatt = device.connectGatt(this.getApplicationContext(), false, mGattCallback);
                                synchronized (GattLock) {
                                    mBluetoothGatt.put(address, gatt);
                                }
                                gatt.connect();
                                Timber.d(":reConnect:Trying to create a new connection: " + address + " : " + bleDevice.getName());
                            } else {
                                // Removal from the shared mDeviceList is permanent: later passes
                                // no longer visit this address until connect supplies a new map.
                                mDeviceList.remove(address);
                                Timber.d(":reConnect:Not trying to reconnect as it is prohibited (device is set to not reconnect): removed from list : " + address + " : " + bleDevice.getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception x) {
            // An exception ends the pass for the remaining addresses, and the method still returns
            // true.
            Timber.d(x, ":reConnect: Unexpected Error : ");
        }
        return true;
    } // end public boolean reConnect()

    /**
     * Turns a time in milliseconds into a lost window: value + minOffset (45000 ms) + a margin
     * that grows in steps. Examples: 600000 gives 600000 + 45000 + 180000 = 825000, 300000 gives
     * 465000, 120000 gives 255000 and 60000 gives 165000. Below 60000 the margin equals the value,
     * so 20000 gives 85000.
     */
    public static long getBleLost(final long value) {
        long offset;
        if (value >= 600000L) {
                offset = 180000L;
        } else if (value >= 300000L) {
                offset = 120000L;
        } else if (value >= 120000L) {
                offset = 90000L;
        } else if (value >= 60000L) {
                offset = 60000L;
        } else {
                offset = value;
            }
         return value + minOffset + offset;
    } // end public static long getBleLost(final long value)


    /**
     * Asks one link to disconnect: it resets the DeviceDataBLE entry, removes the bond, then calls
     * disconnect on the BluetoothGatt. The map entry stays until onConnectionStateChange closes
     * and removes it. Returns true only when disconnect was issued. The address must match a map
     * key exactly, because it is not trimmed before the lookup.
     */
    public boolean disconnect(String address) {

        if (mBluetoothAdapter == null || address == null) {
            Timber.d(":Disconnect: BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGatt mGatt;
        boolean result = false;

        try {
            boolean yes;
            synchronized (GattLock) {
                yes = mBluetoothGatt.containsKey(address);
            }
            if (yes) {
                synchronized (GattLock) {
                    mGatt = mBluetoothGatt.get(address);
                }
                DeviceDataBLE bleDevice = mDeviceList.get(address);
                // A missing entry or a null gatt is logged, and the method returns false without
                // changing anything.
                if ((bleDevice != null) && (mGatt != null)) {
                    bleDevice.setConnecting(false);
                    bleDevice.setReconnecting(false);
                    bleDevice.setConnected(false);
                    bleDevice.setBonded(false);
                    bleDevice.setEncrypted(false);
                    bleDevice.setGatt(false);
                    bleDevice.setReceivingData(false);
                    bleDevice.setReadingPacket(false);
                    bleDevice.setLastCycle(0L);
                    bleDevice.setLastTraffic(0L);
                    bleDevice.setHeader(null);
                    bleDevice.setExtraDataA(null);
                    bleDevice.setExtraDataB(null);
                    try {
                        synchronized (GattLock) {
                            BluetoothDevice device = mBluetoothGatt.get(address.trim()).getDevice();
                            // The bond is removed before the link is dropped, so a later reconnect
                            // starts from an unbonded device.
                            unpairDevice(device);
                            mGatt.disconnect();
                            Timber.d(":Trying to disconnect: " + address + " : " + bleDevice.getName());
                            result = true;
                        }
                    } catch (Exception x) {
                        Timber.e(x, ":Error while trying to disconnect : " + address + " : " + bleDevice.getName());
                    }
                } else {
                    Timber.d(":Trying to disconnect: ERROR: device or gatt invalid: " + address);
                }
            }
        } catch (Exception x) {
            Timber.d(":disConnect(address): Unexpected Error : " + x.getMessage());
            x.printStackTrace();

        }
        return result;

    } // end public boolean disconnect(String address)

    /**
     * Same teardown as disconnect(address), for every address in mBluetoothGatt, and without a
     * result. reconnectAllowed is untouched, so a later reConnect pass reopens these devices if
     * their entries allow reconnecting; disconnectAndWait clears the flag first.
     */
    public void disconnect() {
        Object[] add;
        Set<String> addr;

        if (mBluetoothAdapter == null) {
            Timber.d(":Disconnect: BluetoothAdapter not initialized");
            return;
        }
        synchronized (GattLock) {
            addr = mBluetoothGatt.keySet();
            add = addr.toArray();
        }
        // The key set is turned into an array under GattLock. Each address is checked again under
        // the lock before use.
        try {
            for (int i = 0; i < add.length; i++) {
                String address = ((String) add[i]).trim();
                boolean yes;
                synchronized (GattLock) {
                    yes = mBluetoothGatt.containsKey(address.trim());
                }
                if (yes) {
                    // An address in mBluetoothGatt with no mDeviceList entry throws here, and the
                    // outer catch ends the loop for the remaining addresses.
                    DeviceDataBLE bleDevice = mDeviceList.get(address);
                    bleDevice.setConnecting(false);
                    bleDevice.setReconnecting(false);
                    bleDevice.setConnected(false);
                    bleDevice.setBonded(false);
                    bleDevice.setEncrypted(false);
                    bleDevice.setGatt(false);
                    bleDevice.setReceivingData(false);
                    bleDevice.setReadingPacket(false);
                    bleDevice.setLastCycle(0L);
                    bleDevice.setLastTraffic(0L);
                    bleDevice.setHeader(null);
                    bleDevice.setExtraDataA(null);
                    bleDevice.setExtraDataB(null);
                    try {
                        synchronized (GattLock) {
                            BluetoothDevice device = mBluetoothGatt.get(address.trim()).getDevice();
                            unpairDevice(device);
                            mBluetoothGatt.get(address.trim()).disconnect();
                        }
                    } catch (Exception x) {
                        Timber.e(x, ":Error while trying to definately disconnect : " + address + " : " + bleDevice.getName());
                    }
                    mDeviceList.get(address.trim()).setConnecting(false);
                    mDeviceList.get(address.trim()).setReconnecting(false);
                    Timber.d(":Trying to definately disconnect: " + address + " : " + bleDevice.getName());
                }
            }
        } catch (Exception x) {
            Timber.d(":disConnect(): Unexpected Error : " + x.getMessage());
            x.printStackTrace();
        }
    } // end public void disconnect()

    /**
     * True whenever any BluetoothGatt is stored, whether it is connected, still connecting or
     * waiting for its disconnect callback.
     */
    public boolean isActive() {
        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.size() > 0) {
                return (true);
            }
        }
        return (false);
    } // end public boolean isActive() {

    /**
     * Clears reconnectAllowed before disconnecting so reConnect cannot reopen the links. It
     * returns as soon as the disconnect requests are issued; closing happens later in the
     * callbacks.
     */
    public void disconnectAndWait() {
        reconnectAllowed = false;
        disconnect();
    } // end public void disConnectAndWait()

    /**
     * Disconnects one address and, if that succeeded, closes and removes its entry at once without
     * waiting for the callback. reconnectAllowed is not changed, so a later reConnect pass reopens
     * the address if its entry allows reconnecting.
     */
    public void close(String address) {
        boolean result = false;

        if (mBluetoothGatt == null) {
            Timber.d(":Close: BluetoothAdapterList is empty");
            return;
        }
        if (mBluetoothGatt.size() == 0) {
            Timber.d(":Close: BluetoothAdapter not initialized");
            return;
        }
        result = disconnect(address);
        if (result) {
            synchronized (GattLock) {
                if (mBluetoothGatt.containsKey(address)) {
                    mBluetoothGatt.get(address).close();
                    mBluetoothGatt.remove(address);
                    result = true;
                }
            }
        }
        Timber.d(":Close: close gatt object by address : %s", result ? "true" : "false");
    } // end public void close

    /**
     * Full shutdown: disables reconnecting, requests a disconnect for every link, then closes
     * every stored BluetoothGatt and empties the map under GattLock. Afterwards it reads the
     * manager's list of connected GATT devices, but only to choose the log message.
     */
    public void close() {
        reconnectAllowed = false;
        if (mBluetoothGatt == null) {
            Timber.d(":Close: BluetoothAdapterList is empty");
            return;
        }
        if (mBluetoothGatt.size() == 0) {
            Timber.d(":Close: BluetoothAdapter not initialized");
            return;
        }
        disconnect();
        synchronized (GattLock) {
            Set<String> addr = mBluetoothGatt.keySet();
            // The size and the key array are taken inside the same lock, so they stay consistent
            // while the loop closes each object.
            int size = mBluetoothGatt.size();
            Object[] add = addr.toArray();
            for (int i = 0; i < size; i++) {
                if (mBluetoothGatt.get((String) add[i]) != null) {
                    mBluetoothGatt.get((String) add[i]).close();
                    Timber.d(":Close: " + i);
                }
            }
            mBluetoothGatt.clear();
        }
        List<BluetoothDevice> lst;
        // Disconnects complete asynchronously, so devices may still be listed right after close;
        // the result affects only the log.
        lst = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (lst.size() > 0) {
            Timber.d(":Close: could not close all gatt objects");
        } else {
            Timber.d(":Close: closed all gatt objects");
        }
    } // end public void close()

    /**
     * Issues one read on a connected link. A null characteristic selects the header of the
     * device's type by name prefix, which starts the read chain handled in onCharacteristicRead.
     * Returns the result of BluetoothGatt.readCharacteristic. It returns false for an unknown
     * address, a link the manager does not report connected, an unknown name prefix or any
     * exception.
     */
    public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if (address == null || address.isEmpty()) {
            Timber.d(":ReadCharacteristic: BluetoothAdapter not initialized: address null or empty!");
            return false;
        }
        if (mBluetoothAdapter == null) {
            Timber.d(":ReadCharacteristic: BluetoothAdapter not initialized: " + address);
            return false;
        }
        BluetoothGatt mGatt;
        try {
            boolean yes;
            synchronized (GattLock) {
                // containsKey uses the address as given while get uses it trimmed. Map keys are
                // stored trimmed, so an address with surrounding spaces fails this check and the
                // method returns false.
                yes = mBluetoothGatt.containsKey(address);
            }
            if (yes) {
                synchronized (GattLock) {
                    mGatt = mBluetoothGatt.get(address.trim());
                }
            }
            else {
                Timber.d(":ReadCharacteristic: BluetoothGatt-List does not contain: "+address);
                return false;
            }
            if (mGatt != null) {
                BluetoothDevice mDevice = mGatt.getDevice();
                if (mDevice != null) {
                    int state = mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
                    String mName = mDevice.getName().trim();
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        if (characteristic == null) {
                            if (mName.startsWith(ALPHA_E_DIRECTORY_PREFIX)) {
                                // If the service is missing, getService returns null and this line
                                // throws; the catch then returns false.
                                characteristic = mGatt.getService(UUID_ALPHA_E_SERVICE).getCharacteristic(UUID_ALPHA_E_HEADER);
                            }
                            else if (mName.startsWith(GAMMA_T_DIRECTORY_PREFIX)) {
                                characteristic = mGatt.getService(UUID_GAMMA_T_SERVICE).getCharacteristic(UUID_GAMMA_T_HEADER);
                            }
                            else {
                                Timber.d(":ReadCharacteristic: BluetoothGatt.readCharacteristic() failed: invalid device type:" + address + " : " + mName);
                                return false;
                            }
                        }
                            if (mGatt.readCharacteristic(characteristic)) {
                                Timber.d(":ReadCharacteristic: BluetoothGatt.readCharacteristic() OK: " + address + " : " + mName + " : " + characteristic.getUuid().toString());
                                return true;
                            }
                            else {
                                Timber.d(":ReadCharacteristic: BluetoothGatt.readCharacteristic() failed: " + address + " : " + mName + " : " + characteristic.getUuid().toString());
                                return false;
                            }
                    }
                    else {
                        Timber.d(":ReadCharacteristic: BluetoothDevice may be not connected: " + address + mName);
                        return false;
                    }
                }
                Timber.d(":ReadCharacteristic: BluetoothDevice is invalid (null): "+address);
                return false;
            }
            Timber.d(":ReadCharacteristic: BluetoothGatt is invalid (null): "+address);
            return false;
        }
        catch (Exception x) {
            Timber.d(":ReadCharacteristic: Unexpected Error : " + x.getMessage());
            x.printStackTrace();
            return false;
        }
    } // end public boolean readCharacteristic


    /**
     * Finds the entry whose trimmed address equals myAddress, which must be connected and have a
     * name starting with GAMMA_T_DIRECTORY_PREFIX, and requests a GET_STATE read. The result
     * arrives in onCharacteristicRead as ACTION_GT_STATE_AVAILABLE. Returns true once the read was
     * issued, whatever readCharacteristic itself returned. A missing map entry ends in the catch
     * with false.
     */
    public boolean readDeviceState(String myAddress) {

        boolean result = false;
        try {
            for (DeviceDataBLE deviceDataBLE : mDeviceList.values()) {
                if (deviceDataBLE.isConnected()) {
                    String address = deviceDataBLE.getAddress().trim();
                    String name = deviceDataBLE.getName().trim();
                    // The stored address is trimmed but myAddress is compared as given, so an
                    // argument with spaces matches nothing and the method returns false.
                    if (name.startsWith(GAMMA_T_DIRECTORY_PREFIX) && myAddress.equals(address)) {
                        BluetoothGattService gattService = mBluetoothGatt.get(deviceDataBLE.address.trim()).getService(UUID_GAMMA_T_SERVICE);
                        if (gattService != null) {
                            BluetoothGattCharacteristic connCharacteristic = gattService.getCharacteristic(UUID_GAMMA_T_GET_STATE);
                            if (connCharacteristic != null) {
                                // Looking up by myAddress gives the same object as the lookup by
                                // the entry's address above, since the two strings are equal at
                                // this point.
                                mBluetoothGatt.get(myAddress).readCharacteristic(connCharacteristic);
                                Timber.d(":readDeviceState. : " + myAddress);
                                result = true;
                                break;
                            } else {
                                Timber.d(":readDeviceState. Connection GT characteristic is null!");
                            }
                        } else {
                            Timber.d(":readDeviceState. Connection GT service is null!");
                        }
                    }
                }
            }
        }
        catch (Exception x) {
            Timber.d(x, "readDeviceState. Error: ");
        }
        return result;
    } // end public boolean readDeviceState

    /**
     * Same search as readDeviceState, but it reads CBC_KEY; the key bytes arrive as
     * ACTION_GT_CBC_KEY_AVAILABLE.
     */
    public boolean readDeviceCBCKey(String myAddress) {

        boolean result = false;
        try {
            for (DeviceDataBLE deviceDataBLE : mDeviceList.values()) {
                if (deviceDataBLE.isConnected()) {
                    String address = deviceDataBLE.getAddress().trim();
                    String name = deviceDataBLE.getName().trim();
                    if (name.startsWith(GAMMA_T_DIRECTORY_PREFIX) && myAddress.equals(address)) {
                        BluetoothGattService gattService = mBluetoothGatt.get(deviceDataBLE.address.trim()).getService(UUID_GAMMA_T_SERVICE);
                        if (gattService != null) {
                            BluetoothGattCharacteristic connCharacteristic = gattService.getCharacteristic(UUID_GAMMA_T_CBC_KEY);
                            if (connCharacteristic != null) {
                                mBluetoothGatt.get(myAddress).readCharacteristic(connCharacteristic);
                                Timber.d(":readDeviceCBCKey. : " + myAddress+" : "+name);
                                result = true;
                                break;
                            } else {
                                Timber.d(":readDeviceCBCKey. Connection GT characteristic is null!");
                            }
                        } else {
                            Timber.d(":readDeviceCBCKey. Connection GT service is null!");
                        }
                    }
                }
            }
        }
        catch (Exception x) {
            Timber.d(x, "readDeviceCBCKey. Error: ");
        }
        return result;
    } // end public boolean readDeviceCBCKey

    /**
     * Writes a four-byte SET_STATE value: the first byte is the mode and the other three are zero.
     * Speeds 1 and 2 are written as given. Speed 0, or anything above
     * GAMMA_TRACER_XL2_SPPFASTMODE, becomes GAMMA_TRACER_XL2_SLOWMODE. Example: 1 logs 01000000,
     * and 3 or 4 log 00000000. A negative byte is neither 0 nor above 2, so it is written
     * unchanged.
     */
    public boolean writeSpeedToCommand(String myAddress, byte speed) {

        boolean result = false;
        try {
            for (DeviceDataBLE deviceDataBLE : mDeviceList.values()) {
                if (deviceDataBLE.isConnected()) {
                    String address = deviceDataBLE.getAddress().trim();
                    String name = deviceDataBLE.getName().trim();
                    if (name.startsWith(GAMMA_T_DIRECTORY_PREFIX) && myAddress.equals(address)) {
                        BluetoothGattService gattService = mBluetoothGatt.get(deviceDataBLE.address.trim()).getService(UUID_GAMMA_T_SERVICE);
                        if (gattService != null) {
                            BluetoothGattCharacteristic connCharacteristic = gattService.getCharacteristic(UUID_GAMMA_T_SET_STATE);
                            if (connCharacteristic != null) {
                                // The initial first byte is always replaced by one of the two
                                // branches below.
                                byte[] value = {GAMMA_TRACER_XL2_SPPFASTMODE, 0, 0, 0};
                                if (speed == GAMMA_TRACER_XL2_SLOWMODE || speed > GAMMA_TRACER_XL2_SPPFASTMODE) {
                                    value[0] = GAMMA_TRACER_XL2_SLOWMODE;
                                }
                                else {
                                    value[0] = speed;
                                }
                                connCharacteristic.setValue(value);
                                // Returns true once the write was issued. The outcome is not
                                // tracked, because onCharacteristicWrite only logs.
                                mBluetoothGatt.get(myAddress).writeCharacteristic(connCharacteristic);
                                // Logs the value in hex, for example 0x02000000 for speed 2.
                                Timber.d(":writeSpeedToCommand : " + myAddress + " : " + name + " : 0x" + byteArrayToHexString(value));
                                result = true;
                                break;
                            } else {
                                Timber.d(":writeSpeedToCommand. 'Set GT State' characteristic is null!");
                            }
                        } else {
                            Timber.d(":writeSpeedToCommand. Connection GT service is null!");
                        }
                    }
                }
            }
        }
        catch (Exception x) {
            Timber.d(x, "writeSpeedToCommand. Error: ");
        }
        return result;
    } // end public boolean writeSpeedToCommand(String myAddress, byte speed)


    /**
     * Same search as readDeviceState, then writes the key bytes as given to BONDING_KEY. Returns
     * true once the write was issued.
     */
    public boolean writeBondingKeyToCommand(String myAddress, byte[] key) {

        boolean result = false;
        try {
            for (DeviceDataBLE deviceDataBLE : mDeviceList.values()) {
                if (deviceDataBLE.isConnected()) {
                    String address = deviceDataBLE.getAddress().trim();
                    String name = deviceDataBLE.getName().trim();
                    if (name.startsWith(GAMMA_T_DIRECTORY_PREFIX) && myAddress.equals(address)) {
                        BluetoothGattService gattService = mBluetoothGatt.get(deviceDataBLE.address.trim()).getService(UUID_GAMMA_T_SERVICE);
                        if (gattService != null) {
                            BluetoothGattCharacteristic connCharacteristic = gattService.getCharacteristic(UUID_GAMMA_T_BONDING_KEY);
                            if (connCharacteristic != null) {
                                connCharacteristic.setValue(key);
                                mBluetoothGatt.get(myAddress).writeCharacteristic(connCharacteristic);
                                Timber.d(":writeBondingKeyToCommand. : " + myAddress + " : " + name);
                                result = true;
                                break;
                            } else {
                                Timber.d(":writeBondingKeyToCommand. Connection GT characteristic is null!");
                            }
                        } else {
                            Timber.d(":writeBondingKeyToCommand. Connection GT service is null!");
                        }
                    }
                }
            }
        }
        catch (Exception x) {
            Timber.d(x, "writeBondingKeyToCommand. Error: ");
        }
        return result;
    } // end public boolean writeBondingKeyToCommand(String myAddress, byte[] key)

    /**
     * Two steps are needed. setCharacteristicNotification only makes the local stack deliver
     * changes, while writing the client configuration descriptor tells the peripheral to send
     * them. A characteristic without that descriptor gets a null descriptor; the exception is
     * logged after the local step has already run.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if ((mBluetoothAdapter == null) || (gatt == null)) {
            Timber.d(":SetCharacteristicNotification: BluetoothAdapter not initialized");
            return;
        }
        try {
            gatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            // Disabling writes two zero bytes, which is the descriptor's off value.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            writeDescriptor(gatt, descriptor);
        } catch (Exception x) {
            Timber.d(":setCharacteristicNotification: Unexpected Error : " + x.getMessage());
            x.printStackTrace();
        }
    }// end setCharacteristicNotification((Notification)

    /**
     * Same two steps as setCharacteristicNotification, but it writes ENABLE_INDICATION_VALUE.
     * findService uses it when a characteristic supports indication and not notification.
     */
    private void setCharacteristicIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if ((mBluetoothAdapter == null) || (gatt == null)) {
            Timber.d(":SetCharacteristicIndication: BluetoothAdapter not initialized");
            return;
        }
        try {
            gatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            writeDescriptor(gatt, descriptor);
        } catch (Exception x) {
            Timber.d(":setCharacteristicIndication: Unexpected Error : " + x.getMessage());
            x.printStackTrace();
        }
    } //end setCharacteristicIndication

    /**
     * Descriptor writes waiting per link. A link takes one write at a time and rejects the others
     * while it is pending, so each write goes out once onDescriptorWrite reports the one before.
     */
    private final HashMap<BluetoothGatt, LinkedList<BluetoothGattDescriptor>> mDescriptorWrites =
            new HashMap<BluetoothGatt, LinkedList<BluetoothGattDescriptor>>();

    private void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        synchronized (mDescriptorWrites) {
            LinkedList<BluetoothGattDescriptor> waiting = mDescriptorWrites.get(gatt);
            if (waiting == null) {
                waiting = new LinkedList<BluetoothGattDescriptor>();
                mDescriptorWrites.put(gatt, waiting);
            }
            waiting.add(descriptor);
            if (waiting.size() > 1) {
                return;
            }
        }
        if (!gatt.writeDescriptor(descriptor)) {
            writeNextDescriptor(gatt);
        }
    }

    // Drops the write at the head, which has ended, and sends the next; a rejected one is dropped too.
    private void writeNextDescriptor(BluetoothGatt gatt) {
        BluetoothGattDescriptor next;
        do {
            synchronized (mDescriptorWrites) {
                LinkedList<BluetoothGattDescriptor> waiting = mDescriptorWrites.get(gatt);
                if (waiting == null) {
                    return;
                }
                waiting.poll();
                next = waiting.peek();
                if (next == null) {
                    mDescriptorWrites.remove(gatt);
                }
            }
        } while (next != null && !gatt.writeDescriptor(next));
    }

    /**
     * Returns the services found by the last discovery on that gatt; it returns null only for a
     * null gatt.
     */
    public synchronized List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
        if (gatt == null) {
            Timber.d(":getSupportedGattServices: GATT not initialized");
            return null;
        }
        return gatt.getServices();
    } // end getSupportedGattServices()

    /**
     * Static, so shared by every instance of the service; keys are trimmed addresses. Every put,
     * remove and clear in this class runs inside synchronized (GattLock), while several reads do
     * not.
     */
    private static final HashMap<String, BluetoothGatt> mBluetoothGatt = new HashMap<String, BluetoothGatt>();
    /**
     * connect replaces this with the caller's map, and reConnect may remove entries from it.
     */
    private HashMap<String, DeviceDataBLE> mDeviceList = new HashMap<String, DeviceDataBLE>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Public and shared by all devices. findService overwrites them with each match, so they hold
     * the last match of the last discovery.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristic_Data;
    public BluetoothGattCharacteristic mNotifyCharacteristic_Header;
    public BluetoothGattCharacteristic mNotifyCharacteristic_Response;
    /**
     * Public static lock guarding changes to mBluetoothGatt. Because it is static, it serializes
     * those changes across instances as well.
     */
    public static final Object GattLock = new Object();

    /**
     * Returns the stored BluetoothGatt, or null for an unknown address. The inner synchronized
     * block takes the same monitor again, which Java allows and which adds nothing. The method
     * also holds the service's own monitor.
     */
    public synchronized BluetoothGatt getBluetoothLeGatt(String address) {
        BluetoothGatt mGatt = null;
        synchronized (GattLock) {
            synchronized (GattLock) {
                if (mBluetoothGatt.containsKey(address)) {
                    mGatt = mBluetoothGatt.get(address);
                }
            }
        }
        return mGatt;
    } // end getBluetoothLeGatt(String Address)


    /**
     * Starts discovery for a stored address; the result arrives in onServicesDiscovered. An
     * unknown address does nothing and logs nothing.
     */
    public synchronized void startServiceDiscovery(String Address) {
        synchronized (GattLock) {
            synchronized (GattLock) {
                if (mBluetoothGatt.containsKey(Address)) {
                    BluetoothGatt mGatt = mBluetoothGatt.get(Address);
                    if (mGatt == null) {
                        Timber.d(":startServiceDiscovery: GATT not initialized");
                        return;
                    }
                    discoverServices(mGatt);
                    Timber.d(":startServiceDiscovery: %s", Address);
                }
            }
        }
    } // end startServiceDiscovery(String Address)

    private void discoverServices(BluetoothGatt mGatt) {
        if (mGatt != null) {
            mGatt.discoverServices();
        }
    } // end discoverServices(BluetoothGatt mGatt)

    /**
     * Only the logging done by filterServices has an effect; the service it returns is not kept.
     */
    private void findServiceForConnectionParams(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            Timber.d(":findServiceForConnectionParams: GATT not initialized");
            return;
        }
        filterServices(gattServices, DEVICE_GENERIC_ACCESS_SERVICE);

    } // end findServiceForConnectionParams

    /**
     * Returns the first service whose UUID string equals the target's exactly, or null when none
     * matches. It logs every service and the matching service's characteristics. Both sides come
     * from UUID.toString, so their case is the same even though equals is case-sensitive.
     */
    private BluetoothGattService filterServices(List<BluetoothGattService> gattServices, UUID targetUuid) {
        BluetoothGattService result = null;
        for (BluetoothGattService gattService : gattServices) {
            String serviceUUID = gattService.getUuid().toString();
            Timber.d(":serviceUUID: " + serviceUUID);

            if (serviceUUID.equals(targetUuid.toString())) {
                Timber.d(":serviceUUID matches! UUID: " + serviceUUID + " Type: " + gattService.getType());
                // match!
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    Timber.d(":serviceUUID characteristics: " + characteristic.getUuid().toString());
                }
                result = gattService;
                break;
            }
        }

        return result;
    }

    /**
     * Resets the RSSI delay of every known device, so that the next call of readRemoteRssi()
     * requests a new value immediately.
     */
    public void forceRemoteRssi() {
        // There is no try block. An address in mBluetoothGatt without an mDeviceList entry makes
        // get return null, and the NullPointerException reaches the caller.
        Object[] add;
        if (mBluetoothGatt == null) {
            Timber.d( ":readRemoteRssi: GATT Table not initialized");
            return;
        }
        if (mBluetoothGatt.size() == 0) {
            return;
        }
        Set<String> addr;
        synchronized (GattLock) {
            addr = mBluetoothGatt.keySet();
            add = addr.toArray();
        }

        for (int i = 0; i < add.length; i++) {
            String address = (String) add[i];
            DeviceDataBLE mBle = mDeviceList.get(address);
            mBle.setRssiDelay(0L);
        }
    } // end forceRemoteRssi()


    /**
     * Sends a request to the remote devices for an updated Received Signal Strength Indicator value.
     * The value is read asynchronously; the app is notified of the result through a broadcast.
     */
    public void readRemoteRssi(long time, long longTime) {
        // For each stored address whose entry reports isRssiNow(1000L), sets the next delay and
        // requests an RSSI read; results arrive in onReadRemoteRssi. Connected entries with isGatt
        // set get longTime, and all other entries get time. Example: with time 2000 and longTime
        // 10000, a connected isGatt entry gets 10000. A connected entry without isGatt, or any
        // entry not connected, gets 2000.
        Object[] add;
        if (mBluetoothGatt == null) {
            Timber.d( ":readRemoteRssi: GATT Table not initialized");
            return;
        }
        if (mBluetoothGatt.size() == 0) {
            return;
        }
        Set<String> addr;
        synchronized (GattLock) {
            addr = mBluetoothGatt.keySet();
            add = addr.toArray();
        }
        try {


            for (int i = 0; i < add.length; i++) {
                String address = (String) add[i];
                DeviceDataBLE mBle = mDeviceList.get(address);
                if (mBle.isConnected()) {
                    if (mBle.isRssiNow(1000L)) {
                        if (mBle.isGatt()) {mBle.setRssiDelay(longTime);}
                        else {mBle.setRssiDelay(time);}
                        synchronized (GattLock) {
                            mBluetoothGatt.get(address).readRemoteRssi();
                        }
                    }
                } else {
                    if (mBle.isRssiNow(1000L)) {mBle.setRssiDelay(time);
                        synchronized (GattLock) {
                            mBluetoothGatt.get(address).readRemoteRssi();
                        }
                    }
                }
            }
        } catch (Exception x) {
            Timber.d( ":readRemoteRssi: Unexpected Error : %s", x.getMessage());
            x.printStackTrace();
        }
    } //end readRemoteRssi()


    /**
     * Invokes the hidden method 'createBond()' for bonding with the given device.
     *
     * @param device device to bond with
     */
    public void bondDevice(final BluetoothDevice device) {
        // Calls createBond by reflection only when the device has no bond. Bonding then continues
        // asynchronously, so the second log means only that the call returned. Any exception,
        // including a missing method, is logged and swallowed.
        if (device == null) {
            Timber.d(":bondDevice: device = null");
            return;
        }
        try {
            String mAddress = device.getAddress();
            String mName = device.getName();

            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                Timber.d(":bondDevice: Start Bonding ... " + mAddress + " : " + mName);

                Method m = device.getClass().getMethod("createBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                Timber.d(":bondDevice: Bonding done ... " + mAddress + " : " + mName);
            } else {
                Timber.d(":bondDevice: already bonded ... " + mAddress + " : " + mName);
            }

        } catch (Exception e) {
            Timber.d(e, "bondDevice: Error : ");
        }
    } // end bondDevice()

    /**
     * Invokes the hidden method 'removeBond()' if the device is bonded or bonding.
     *
     * @return false if the device is null or removing the bond failed
     */

    public boolean unpairDevice(BluetoothDevice device) {

        // Returns true also when there was no bond to remove. The Boolean returned by removeBond
        // is ignored, so true means only that the call did not throw.
        boolean result = false;


        if (device == null) {
            Timber.d(":unpairDevice: device = null");
            return false;
        }
        try {
            String mAddress = device.getAddress();
            String mName = device.getName();

            if ((device.getBondState() == BluetoothDevice.BOND_BONDING)
                    || (device.getBondState() == BluetoothDevice.BOND_BONDED)) {
                Timber.d(":unpairDevice: remove pairing ... " + mAddress + " : " + mName);
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                Timber.d(":unpairDevice: pairing removed ... " + mAddress + " : " + mName);
            } else {
                Timber.d(":unpairDevice: already unpaired ... " + mAddress + " : " + mName);
            }
            result = true;
        } catch (Exception e) {
            Timber.e(e, ":unpairDevice: Error : ");
        }
        return result;
    } // end public boolean unpairDevice()

    /**
     * Writes two lower-case hex digits per byte. The formatter treats a negative byte as unsigned,
     * so (byte) 0xF0 gives f0 and -1 gives ff. Example: {2, 0, 0, 0} gives 02000000. A null array
     * throws.
     */
    public static String byteArrayToHexString(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    } // end byteArrayToHexString

    /**
     * Encrypts the UTF-8 bytes of data with AES-CBC and PKCS5 padding under a fresh random IV, and
     * returns that IV followed by the cipher text buffer. Only the length of the IV constant is
     * used. The buffer holds twice data.length() bytes; for ASCII text, the character count equals
     * the byte count. Example: 16 ASCII characters pad to 32 cipher bytes, filling the buffer
     * exactly, so the result is IV.length + 32 bytes. Any exception, such as a key length AES
     * rejects, returns the empty array.
     */
    public static synchronized byte[] EncryptAES128CBC(byte[] key, String data) {
        byte[] ivBytes = new byte[IV.length];
        new SecureRandom().nextBytes(ivBytes);
        byte[] cipherMessage = new byte[0];
        int offset = 0;
        int destOffset = 0;
        int length = data.length();
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] cipherText = new byte[length * 2];
            cipher.doFinal(dataBytes, offset, length, cipherText, destOffset);
            // result: IV followed by the cipher text
            ByteBuffer byteBuffer = ByteBuffer.allocate(ivBytes.length + cipherText.length);
            byteBuffer.put(ivBytes);
            byteBuffer.put(cipherText);
            cipherMessage = byteBuffer.array();
        } catch (Exception e) {
            Timber.d(":EncryptAES128CBC: Error while encrypting BLE Key's");
        }
        return cipherMessage;
    } // end EncryptAES128CBC

    public static final String INDEX = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.INDEX";
    public static final String RSSI_DATA = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.RSSI_DATA";
    /**
     * Device type throughout this class is decided by these name prefixes. They control the PIN in
     * connect, discovery in the connection callback, the header choice in readCharacteristic and
     * the target of the GAMMA_T commands.
     */
    public static final String ALPHA_E_DIRECTORY_PREFIX = "AlphaE-";
    public static final String ALPHA_E_FILE_EXTENSION = "upf";
    public static final String GAMMA_T_DIRECTORY_PREFIX = "GT-XL2-";
    public static final String GAMMA_T_FILE_EXTENSION = "upf";

    /**
     * Actions of the broadcasts sent by this class; every Intent it sends carries
     * EXTRA_GATT_ADDRESS and EXTRA_GATT_NAME.
     */
    public final static String ACTION_GATT_CONNECTED = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_LOST = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_LOST";
    /**
     * Sent when the connection callback sees a status or state equal to GATT_ERROR.
     */
    public final static String ACTION_GATT_133 = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_133";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_NOT_DISCOVERED = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GATT_SERVICES_NOT_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_NOT_SENT = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.data_not_sent";
    public final static String ACTION_DATA_ERROR = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.data_error";
    public final static String ACTION_STATUS_ERROR = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.status_error";

    public final static String ACTION_DATA_SENT = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.data_sent";
    public final static String ACTION_FILES_NOT_SENT = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.files_not_sent";
    public final static String ACTION_FILES_SENT = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.files_sent";
    public final static String ACTION_UPDATE_DATA = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA";

    public final static String ACTION_RSSI_AVAILABLE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_AVAILABLE";
    public final static String ACTION_RSSI_STOP = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_RSSI_STOP";
    public final static String ACTION_BATTERY_LEVEL = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_BATTERY_LEVEL";
    public final static String ACTION_BONDING_ERROR = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_BONDING_ERROR";
    public final static String ACTION_GT_STATE_AVAILABLE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_STATE_AVAILABLE";
    public final static String ACTION_GT_CBC_KEY_AVAILABLE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_CBC_KEY_AVAILABLE";
    public final static String ACTION_GT_BONDING_KEY_AVAILABLE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_GT_BONDING_KEY_AVAILABLE";
    public final static String ACTION_CBC_ERROR =  "de.elnenex.bluetooth.le.Saphymo_BLE_Control.ACTION_CBC_ERROE";


    /**
     * Extra keys for the payload bytes; each characteristic maps to one key, identical in the
     * success and error broadcasts.
     */
    public final static String EXTRA_DATA_A = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_DATA_A";
    public final static String EXTRA_DATA_B = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_DATA_B";
    public final static String EXTRA_HEADER = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_HEADER";
    public final static String EXTRA_DEVICE_STATE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_STATE";
    public final static String EXTRA_DEVICE_CBC_KEY = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_CBC_KEY";
    public final static String EXTRA_DEVICE_BONDING_KEY = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_DEVICE_BONDING_KEY";

    public final static String EXTRA_INT_DATA = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_INT_DATA";
    public final static String EXTRA_GATT_ADDRESS = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_ADDRESS";
    public final static String EXTRA_GATT_SERIALNO = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_SERIALNO";
    public final static String EXTRA_GATT_RNMEAN = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_RNMEAN";
    public final static String EXTRA_GATT_MTIME = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_MTIME";
    public final static String EXTRA_GATT_NAME = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_NAME";
    public final static String EXTRA_GATT_DEVICETYPE = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_DEVICETYPE";
    public final static String EXTRA_GATT_PROTOCOL_ID = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_PROTOCOL_ID";
    public final static String EXTRA_GATT_USERSERIALNO = "de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_USERSERIALNO";

    // Service and Characteristic UUID's
    public final static UUID UUID_ALPHA_E_SERVICE = UUID.fromString("a5e535c0-8aea-11e4-8041-0002a5d5c51b");
    /**
     * Characteristic UUIDs are matched as strings in findService, the callbacks and
     * broadcastUpdate. ALPHA_E reads HEADER then DATA; GAMMA_T reads HEADER, DATA_B, then DATA_A.
     */
    public final static UUID UUID_ALPHA_E_HEADER = UUID.fromString("07840dff-8aeb-11e4-8106-0002a5d5c51b");
    public final static UUID UUID_ALPHA_E_DATA = UUID.fromString("07840e00-8aeb-11e4-8106-0002a5d5c51b");
    public final static UUID UUID_ALPHA_E_RESPONSE = UUID.fromString("f458d400-8aea-11e4-b8cd-0002a5d5c51b");

    public final static UUID UUID_ALPHA_E_DATA_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_GAMMA_T_SERVICE = UUID.fromString("a5e535c1-8aea-11e4-8041-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_HEADER = UUID.fromString("07840e10-8aeb-11e4-8106-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_DATA_A = UUID.fromString("07840e11-8aeb-11e4-8106-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_DATA_B = UUID.fromString("07840e12-8aeb-11e4-8106-0002a5d5c51b");

    public final static UUID UUID_GAMMA_T_SEND_DATA = UUID.fromString("f458d410-8aea-11e4-b8cd-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_SET_STATE = UUID.fromString("f458d411-8aea-11e4-b8cd-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_GET_STATE = UUID.fromString("f458d412-8aea-11e4-b8cd-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_CBC_KEY = UUID.fromString("f458d413-8aea-11e4-b8cd-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_BONDING_KEY = UUID.fromString("f458d414-8aea-11e4-b8cd-0002a5d5c51b");
    public final static UUID UUID_GAMMA_T_DATA_DESCRIPTOR = UUID.fromString("00002912-0000-1000-8000-00805f9b34fb");

    public final static UUID DEVICE_GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public final static UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    /**
     * Matched in findService's generic access loop, where it adds to count on top of the
     * per-characteristic increment.
     */
    private final static UUID CONN_CHARACTERISTIC_UUID = UUID.fromString("00002a04-0000-1000-8000-00805F9B34FB");

    public final static UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public final static UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public final static UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public final static UUID HARDWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");


    // codes of the names of the devices
    public final static byte ALPHA_E_CODE = 40;

    public final static byte GAMMA_TRACER_XL2_CODE =  8;
    /**
     * Mode bytes for writeSpeedToCommand. Modes 1 and 2 are sent as given; 3 and 4 are above
     * GAMMA_TRACER_XL2_SPPFASTMODE and are sent as 0.
     */
    public final static byte GAMMA_TRACER_XL2_SLOWMODE =  0;
    public final static byte GAMMA_TRACER_XL2_FASTMODE =  1;
    public final static byte GAMMA_TRACER_XL2_SPPFASTMODE =  2;
    public final static byte GAMMA_TRACER_XL2_ULTRAFASTMODE =  3;
    public final static byte GAMMA_TRACER_XL2_MAXFASTMODE =  4;

    /**
     * Expected characteristic counts in findService's threshold, equal to the number of known
     * characteristics each branch there matches.
     */
    protected static final int ALPHA_E_CHARACTERISTICS = 3;
    protected static final int GAMMA_T_CHARACTERISTICS = 8;

    /**
     * The standard client characteristic configuration descriptor, 0x2902, written to switch
     * notifications and indications on or off.
     */
    protected final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    // Maximum and Minimum PIN length
    protected final static int MIN_BLE_PIN_LENGTH = 4;
    protected final static int MAX_BLE_PIN_LENGTH = 8;

    // Minimum cycle time and offset
    protected final static long MIN_CYCLE_TIME = 15;    // in seconds !
    protected final static long MIN_OFFSET = 45L;    // in seconds !
    protected final static long MAX_TIME_LOST = 60L;


    /**
     * Default link and connect timeouts in milliseconds, replaced by connect. mBleTimeout feeds
     * getBleLost whenever a device's cycle is below 15 s.
     */
    protected static long mBleTimeout = 60333L;
    protected static long mConnectTimeout = 120444L;
    /**
     * 15000 ms and 45000 ms. minCycle chooses between the cycle-based and the timeout-based lost
     * window, and minOffset is the fixed part of every window.
     */
    protected static long minCycle = MIN_CYCLE_TIME * 1000L;    // in milliseconds !
    protected static long minOffset = MIN_OFFSET * 1000L;    // in milliseconds !

    /**
     * Short names for BluetoothGattCharacteristic.PROPERTY_NOTIFY and PROPERTY_INDICATE.
     */
    private static final int PROPERTY_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PROPERTY_INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;


    /**
     * Added to each device type's count in findService's threshold to cover the generic access
     * service.
     */
    protected static final int DEVICE_GENERIC_ACCESS_SERVICE_CHARACTERISTICS = 1;

    /**
     * Only its length is read: EncryptAES128CBC fills a new random array of that size for every
     * call.
     */
    protected static final byte[] IV = {0x01, 0x0F, (byte) 0xF0, 0x1F,
            0x01, 0x0F, (byte) 0xF0, 0x1F,
            0x1F, (byte) 0xF0, 0x0F, 0x01,
            0x1F, (byte) 0xF0, 0x0F, 0x01};

    protected static final int ALPHA_E_SERVICE_DATA_LENGTH = 20;
    protected static final int GAMMA_T_SERVICE_DATA_LENGTH = 20;


    private static final int SUPERVISION_TIMEOUT = 1000;  // in milliseconds
    private static final int CONN_INTERVAL = 400;     // in milliseconds

    protected static final int BONDING_KEY_LEN = 16;
    protected static final int CBC_KEY_LEN = 16;

    /**
     * Status codes compared in the connection and read callbacks; GATT_ERROR also selects
     * ACTION_GATT_133.
     */
    private static final int GATT_AUTH_FAIL = 137;
    private static final int GATT_ERROR = 133;

}
