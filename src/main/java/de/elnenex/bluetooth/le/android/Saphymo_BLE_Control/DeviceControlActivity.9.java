package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

/**
 * Activity that lists and controls BLE devices.
 */
public class DeviceControlActivity extends ListActivity {
    private static final NumberFormat mNumberFormat = NumberFormat.getNumberInstance(Locale.US);
    private static boolean mMultitouch = true;
    private static volatile int mActiveSeries = 0;

    private BluetoothLeService mBluetoothLeService = null;
    private BleDeviceListAdapter mBleDeviceListAdapter = null;

    public class ServiceDiscoveryRunner implements  Runnable {
        private String mAddress = "";

        public ServiceDiscoveryRunner(String Address) {
            mAddress = Address;
        }

        @Override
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

    private class CBCReaderRunner implements  Runnable {
        private String mAddress = "";

        public CBCReaderRunner(String Address) {
            mAddress = Address;
        }

        @Override
        public void run() {
            try {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.readDeviceCBCKey(mAddress);
                }
            } catch (Exception x) {
                Timber.d(x, ":CBSRaaderRunner: Unexpected Error : ");
            }
        }
    }

    private class DataReaderRunner implements  Runnable {
        private String mAddress = "";

        public DataReaderRunner(String Address) {
            mAddress = Address;
        }

        @Override
        public void run() {
            try {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.readCharacteristic(mAddress, null);
                }
            } catch (Exception x) {
                Timber.d(x, ":DataReaderRunner: Unexpected Error : ");
            }
        }
    }

    // ListAdaptor for our BLE Devicez...
    public class BleDeviceListAdapter extends BaseAdapter {
        // Fake raw bytes values, generated from a random source
        double mLastRandom = 2.0;
        Random mRand = new Random();
        private ArrayList<DeviceDataBLE> mLeDevices = new ArrayList<>();
        private ArrayList<LineGraphSeries[]> myLeSeries = new ArrayList<>();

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

        public class XAxisLabelFormatter extends DefaultLabelFormatter {

            /**
             * date format
             */
            protected SimpleDateFormat mDateFormat;

            public XAxisLabelFormatter(Context context) {
                this(context, new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"));
            }

            public XAxisLabelFormatter(Context context, SimpleDateFormat format) {
                mDateFormat = format;
            }

            /**
             * formats label
             *
             * @param value     x or y value
             * @param isValueX  if formats x label
             * @return  formatted label as string
             */
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    // format as date
                    return  "" + mDateFormat.format(new Date((long) value));
                } else {
                    // regular formatting of y values
                    return mNumberFormat.format(value);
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
                            if (mName.startsWith("GT-XL2-") && (ble.isSpeedSwitch() != null && ble.isSpeedSwitch() == false)) {
                                view.setChecked(checked);
                                boolean ok = mBluetoothLeService .writeSpeedToCommand(mAddress, (checked ? (byte)2 : (byte)0));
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

        private class BorderClickListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                if (mMultitouch) {
                    if (view != null) {
                        view.setChecked(checked);
                        updateDeviceData();
                    }
                }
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

    private class SpeedWriterRunner implements Runnable {
        private String mAddress = "";
        private byte mSpeed = (byte) 2;    // FAST is default
        private boolean mData;

        public SpeedWriterRunner(String Address, byte Speed, boolean Data) {
            mSpeed = Speed;
            mAddress = Address;
            mData = Data;
        }

        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                try {
                    mBluetoothLeService.writeSpeedToCommand(mAddress, mSpeed);
                    Timber.d(":Set Device Speed : %s : %d ", mAddress, mSpeed);
                    if (mData) {
                        DataReaderRunner mCharaRunner = new DataReaderRunner(mAddress);
                        Handler dh = new Handler();
                        dh.postDelayed(mCharaRunner, 1111);
                    }
                } catch (Exception x) {
                    Timber.d(x, ":SpeedWriterRunner: Unexpected Error : ");
                }
            }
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
                    DeviceDataBLE BleData = (DeviceDataBLE) mBleDeviceListAdapter.getItem(index);
                    String mName = BleData.getName();
                    String mAddress = BleData.getAddress();

                    if (BleData != null && mAddress != null && mAddress.length() > 0) {
                        if (mName == null || mName.isEmpty()) mName = "unknown Address";
                        if (BleData.isBonded()) {
                            Timber.d(":PairingRequestRecevier: request to set pairing type PIN while already in 'bonded' state: " + type + " for : " + mName);
                            abortBroadcast();
                        } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                            int key = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                            pin = ("" + key).getBytes("UTF-8");
                            BleDev.setPin(pin);
                            BleDev.setPairingConfirmation(true);
                            BleData.setEncrypted(true);
                            ServiceDiscoveryRunner mServicerunner = new ServiceDiscoveryRunner(mAddress);
                            Handler handlerx = new Handler();
                            handlerx.postDelayed(mServicerunner, 777);
                            abortBroadcast();
                            if (BuildConfig.DEBUG) {
                                Timber.d(":PairingRequestRecevier: PASSKEY CONFIRMATION REQUEST : Request pairing type PIN: %d : for : %s", type, mName);
                            }
                        } else if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                            int key = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                            pin = ("" + key).getBytes("UTF-8");
                            BleDev.setPin(pin);
                            BleDev.setPairingConfirmation(true);
                            BleData.setEncrypted(true);
                            ServiceDiscoveryRunner mServicerunner = new ServiceDiscoveryRunner(mAddress);
                            Handler handlerx = new Handler();
                            handlerx.postDelayed(mServicerunner, 777);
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
                                Handler handlerx = new Handler();
                                handlerx.postDelayed(mServicerunner, 777);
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
