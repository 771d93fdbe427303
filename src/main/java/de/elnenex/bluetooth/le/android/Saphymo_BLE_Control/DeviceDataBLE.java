/*
 * Holds the state of one Bluetooth LE device, shared between the code that talks to the device and
 * the screens that show it. It keeps the device's identity, connection and reconnect flags, error
 * counters, raw byte blocks, readings stored as ready-to-show strings with placeholder defaults,
 * and the latest point of each graphed series. The writer sets values as data arrives, and the
 * reader polls one-shot flags: isDataPointNew with setDataPointFetched, isTriggerPacketAnimation,
 * and isRssiNow. Two orders matter: setMTimeValue must come before any data point setter, and
 * reconnect and autoconnect must be set before setITid.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.bluetooth.BluetoothGattService;

import com.jjoe64.graphview.series.DataPoint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DeviceDataBLE implements Serializable, Cloneable {
    public static final int MAX_DATAPOINTS = 100;
    public static final int MAX_DEVICES = 8;
    /**
     * Three shared formats: a time-only label, a day-first date and time with a trailing space,
     * and a year-first date and time; MTime's default uses sDateFormat.
     */
    public static final SimpleDateFormat sLabelFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss ");
    public static final SimpleDateFormat upfDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected String name = "N/A";
    protected String user_serial = "N/A";
    protected String pin = "00000000";
    protected String address = "00:00:00:00:00:00";

    protected boolean connected = false;
    /**
     * Countdown consumed by isRssiNow, in whatever unit its callers pass as delta_t; it only goes
     * back up through setRssiDelay.
     */
    protected long rssiDelay = 1000;
    /**
     * Starts at -101, but the constructors that take the bookmarked and reconnect flags overwrite
     * it with -100; the other two leave -101.
     */
    protected int rssi = -101;

    protected long lastTraffic = 0;

    protected long lastCycle = 0;

    protected int lastErrorCount = 0;
    protected int lastDisconnectErrorCount = 0;

    /**
     * Four bytes, stored and handed out as the same array without copying, so a caller that
     * changes the returned array changes this state.
     */
    protected byte[] lastState = new byte[]{(byte) 0xff, 0, 0, 0};

    protected boolean showGraph = false;

    protected byte ITid = (byte) 0xff;

    protected int ProtocolType = 0;

    protected String ViewMode = "SI";

    /**
     * One flag shared by all five data points: any data point setter raises it, and only
     * setDataPointFetched lowers it.
     */
    protected boolean dataPointIsNew = false;
    protected DataPoint RnMeanDataPoint = null;
    protected DataPoint DoseDataPoint = null;
    protected DataPoint TempDataPoint = null;
    protected DataPoint PressureDataPoint = null;
    protected DataPoint HumidityDataPoint = null;

    protected Date MTimeValue = null;

    /**
     * Placeholder text (1 January 2010) shown until setMTime replaces it; it is kept apart from
     * MTimeValue, and the two are never synced. The deprecated constructor counts years from 1900
     * and months from zero.
     */
    protected String MTime = sDateFormat.format(new Date(2010 - 1900, 0, 1));
    protected String RNMean = "--- Bq/m3";

    protected String Temp = "-- °C";
    protected String Pressure = "----,- mBar";
    protected String Humidity = "-- %rH";
    protected String Dose = "--- uSv";

    protected String Cycle = "--- s";

    protected String dose_rate = "--- uSv/h";
    protected String dose_rate_error = "--- uSv/h";
    protected String dose_rate_mean = "--- uSv/h";

    protected String dose_rate_ch1 = "--- uSv/h";
    protected String dose_rate_ch3 = "--- uSv/h";
    protected String dose_rate_ch2 = "--- uSv/h";

    protected String QA1 = "- ";
    protected String QA2 = "- ";
    protected String QA3 = "- ";
    protected String QA5 = "- ";

    protected String Rain = "--- mm/h";
    protected String Echo1 = "--- ";
    protected String Echo3 = "--- ";

    protected String GPSLat = "LAT: ---";
    protected String GPSLon = "LON: ---";
    protected String GPS_Height = "--- m";

    protected String BatteryVoltage = "--- mV";
    protected String BatteryCapacity = "-- %";
    protected String Consumption = "--- uAh";
    protected String Charge_current = "--- mA";
    protected String BatteryLife = "--- ";
    protected byte FastMode =0;

    /**
     * Three states: null until setSpeedSwitch is first called, then true or false, so callers of
     * isSpeedSwitch must check for null before unboxing.
     */
    protected Boolean SpeedSwitch = null;

    protected boolean FoundHeader = false;

    protected boolean gatt = false;

    protected boolean receivingData = false;
    protected boolean connecting = false;
    protected boolean bookmarked = false;
    protected boolean reconnect = false;
    protected boolean autoconnect = false;
    protected boolean reconnecting = false;
    /**
     * Worked out only inside setITid, so it holds whatever reconnect and autoconnect were at that
     * call.
     */
    protected boolean reconnectionAllowed = false;
    protected boolean bonded = false;
    protected boolean encrypted = false;

    protected boolean readingPacket = false;
    protected boolean lost = false;
    protected long packetStart = 0;

    /**
     * One-shot latch raised by setReadingPacket(true) and cleared by the first
     * isTriggerPacketAnimation call that sees it.
     */
    protected boolean triggerPacketAnimation = false;


    protected byte[] Header = null;
    protected byte[] ExtraDataA = null;
    protected byte[] ExtraDataB = null;

    protected List<BluetoothGattService> BleServices = null;

    protected DeviceControlActivity.BleViewHolder ViewHolder = null;

    protected Random mRand = new Random();

    /**
     * Each constructor replaces the null data points with points at (0, 0), so the graph getters
     * return a point even before any measurement arrives.
     */
    public DeviceDataBLE(String address, String name, String user_serial, String pin, boolean bookmarked, boolean reconnect){
        this.name = name;
        this.user_serial = user_serial;
        this.address = address;
        this.pin = pin;
        this.bookmarked = bookmarked;
        this.reconnect = reconnect;
        this.rssi = -100;
        this.connected = false;
        this.reconnecting = false;

        this.RnMeanDataPoint = new DataPoint(0.0,0.0);
        this.DoseDataPoint = new DataPoint(0.0,0.0);
        this.TempDataPoint = new DataPoint(0.0,0.0);
        this.PressureDataPoint = new DataPoint(0.0,0.0);
        this.HumidityDataPoint = new DataPoint(0.0,0.0);
    }

    /**
     * Unlike the flag-taking constructors, this one does not touch rssi, so it keeps its field
     * default of -101; bookmarked and reconnect are forced false.
     */
    public DeviceDataBLE(String address, String name, String user_serial, String pin){
        this.name = name;
        this.user_serial = user_serial;
        this.address = address;
        this.pin = pin;
        this.bookmarked = false;
        this.reconnect = false;
        this.connected = false;
        this.reconnecting = false;

        this.RnMeanDataPoint = new DataPoint(0.0,0.0);
        this.DoseDataPoint = new DataPoint(0.0,0.0);
        this.TempDataPoint = new DataPoint(0.0,0.0);
        this.PressureDataPoint = new DataPoint(0.0,0.0);
        this.HumidityDataPoint = new DataPoint(0.0,0.0);
    }

    /**
     * Fills the serial and pin with the same defaults as the field initializers, so only the
     * address and name come from the caller.
     */
    public DeviceDataBLE(String address, String name){
        this.name = name;
        this.user_serial = "N/A";
        this.address =address;
        this.pin = "00000000";
        this.bookmarked = false;
        this.reconnect = false;
        this.connected = false;
        this.reconnecting = false;

        this.RnMeanDataPoint = new DataPoint(0.0,0.0);
        this.DoseDataPoint = new DataPoint(0.0,0.0);
        this.TempDataPoint = new DataPoint(0.0,0.0);
        this.PressureDataPoint = new DataPoint(0.0,0.0);
        this.HumidityDataPoint = new DataPoint(0.0,0.0);
    }

    /**
     * Same defaults for serial and pin as the two-argument constructor, plus the caller's
     * bookmarked and reconnect flags, with rssi set to -100.
     */
    public DeviceDataBLE(String address, String name, boolean bookmarked, boolean reconnect){
        this.name = name;
        this.address = address;
        this.user_serial = "N/A";
        this.pin = "00000000";
        this.bookmarked = bookmarked;
        this.reconnect = reconnect;
        this.rssi = -100;
        this.connected = false;
        this.reconnecting = false;

        this.RnMeanDataPoint = new DataPoint(0.0,0.0);
        this.DoseDataPoint = new DataPoint(0.0,0.0);
        this.TempDataPoint = new DataPoint(0.0,0.0);
        this.PressureDataPoint = new DataPoint(0.0,0.0);
        this.HumidityDataPoint = new DataPoint(0.0,0.0);
    }

    public DeviceControlActivity.BleViewHolder getViewHolder() {
        return ViewHolder;
    }

    public void setViewHolder(DeviceControlActivity.BleViewHolder viewHolder) {
        this.ViewHolder = viewHolder;
    }

    public long getPacketStart() {
        return packetStart;
    }

    public void setPacketStart(long packetStart) {
        this.packetStart = packetStart;
    }

    public byte[] getLastState() {
        return lastState;
    }

    public void setLastState(byte[] lastState) {
        this.lastState = lastState;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isReadingPacket() {
        return readingPacket;
    }

    public void setReadingPacket(boolean readingPacket) {
        this.readingPacket = readingPacket;
        // Only a start raises the animation trigger; setting false leaves a pending trigger in
        // place, so a packet that starts and ends between two polls is still seen once.
        if(readingPacket){
            triggerPacketAnimation = true;
        }
    }

    /**
     * Reading this clears the trigger, so if two callers poll after one packet start, only the
     * first gets true.
     */
    public boolean isTriggerPacketAnimation() {
        if(triggerPacketAnimation){
            triggerPacketAnimation = false;
            return true;
        }
        return false;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isBonded() {
        return bonded;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }


    public byte getFastMode() {
        return FastMode;
    }

    public void setFastMode(byte fastMode) {
        FastMode = fastMode;
    }

    /**
     * Returns the boxed field as is, which is null until setSpeedSwitch has been called.
     */
    public Boolean isSpeedSwitch() {
        return SpeedSwitch;
    }

    public void setSpeedSwitch(boolean speedSwitch) {
        this.SpeedSwitch = new Boolean(speedSwitch);
    }

    public boolean isShowGraph() {
        return showGraph;
    }

    public int getProtocolType() {
        return ProtocolType;
    }

    public long getRssiDelay() {
        return rssiDelay;
    }

    public void setRssiDelay(long rssiDelay) {
        this.rssiDelay = rssiDelay;
    }

    /**
     * Subtracts the elapsed time and reports whether the countdown has run out; it never resets
     * itself. From 1000, calls with 400 give 600 (false), 200 (false), then -200 (true), and every
     * later call stays true until setRssiDelay sets a new delay.
     */
    public boolean isRssiNow(long delta_t) {
        this.rssiDelay -= delta_t;
        return (this.rssiDelay <= 0);
    }

    public List<BluetoothGattService> getBleServices() {
        return this.BleServices;
    }

    public void setBleServices(List<BluetoothGattService> ble_services) {
        this.BleServices = ble_services;
    }

    public void setProtocolType(int protocolType) {
        ProtocolType = protocolType;
    }

    public String getViewMode() {
        return ViewMode;
    }

    public void setViewMode(String viewMode) {
        ViewMode = viewMode;
    }

    public Date getMTimeValue() {
        return MTimeValue;
    }

    /**
     * Sets the x value used by all five data point setters; it does not update the MTime display
     * string.
     */
    public void setMTimeValue(Date MTValue) {
        this.MTimeValue = MTValue;
    }

    /**
     * This and the four setters below build the point from the current MTimeValue, which starts as
     * null, so setMTimeValue must be called first. Each setter replaces the previous point rather
     * than adding to a series and raises the shared dataPointIsNew flag.
     */
    public void setHumidityDataPoint(float y) {
        this.HumidityDataPoint = new DataPoint(MTimeValue, y);
        this.dataPointIsNew = true;
    }

    public void setPressureDataPoint(float y) {
        this.PressureDataPoint = new DataPoint(MTimeValue, y);
        this.dataPointIsNew = true;
    }

    public void setTempDataPoint(float y) {
        this.TempDataPoint = new DataPoint(MTimeValue, y);
        this.dataPointIsNew = true;
    }

    public void setDoseDataPoint(float y) {
        this.DoseDataPoint = new DataPoint(MTimeValue, y);
        this.dataPointIsNew = true;
    }

    public void setRNMeanDataPoint(float y) {
        this.RnMeanDataPoint = new DataPoint(MTimeValue, y);
        this.dataPointIsNew = true;
    }

    public DataPoint getHumidityDataPoint() { return HumidityDataPoint;    }
    public DataPoint getPressureDataPoint() {
        return PressureDataPoint;
    }
    public DataPoint getTempDataPoint() {
        return TempDataPoint;
    }
    public DataPoint getDoseDataPoint() {
        return DoseDataPoint;
    }
    public DataPoint getRNMeanDataPoint() {
        return RnMeanDataPoint;
    }

    /**
     * True after any data point setter since the last setDataPointFetched; it does not say which
     * of the five series changed.
     */
    public boolean isDataPointNew() {
        return dataPointIsNew;
    }
    /**
     * The reader should call this after taking all five points, or it will see the same points as
     * new again on its next poll.
     */
    public void setDataPointFetched() {
        this.dataPointIsNew = false;
    }

    public void setShowGraph(boolean showGraph) {
        this.showGraph = showGraph;
    }

    public long getLastTraffic() {
        return lastTraffic;
    }

    public void setLastTraffic(long lastTraffic) {
        this.lastTraffic = lastTraffic;
    }

    public boolean isReceivingData() {
        return receivingData;
    }

    public void setReceivingData(boolean receivingData) {
        this.receivingData = receivingData;
    }

    public static SimpleDateFormat getsDateFormat() {
        return sDateFormat;
    }

    public String getMTime() {
        return MTime;
    }

    public void setMTime(String MTime) {
        this.MTime = MTime;
    }

    public String getRNMean() {
        return RNMean;
    }

    public void setRNMean(String RNMean) {
        this.RNMean = RNMean;
    }

    public String getTemp() {
        return Temp;
    }

    public void setTemp(String temp) {
        Temp = temp;
    }

    public String getPressure() {
        return Pressure;
    }

    public void setPressure(String pressure) {
        Pressure = pressure;
    }

    public String getHumidity() {
        return Humidity;
    }

    public void setHumidity(String humidity) {
        Humidity = humidity;
    }

    public String getDose() {
        return Dose;
    }

    public void setDose(String dose) {
        Dose = dose;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserSerial() {
        return user_serial;
    }

    public void setUserSerial(String serial) {
        this.user_serial = serial;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // Only a connect clears both error counters; a disconnect keeps them, so failures add up
        // across attempts until a connection succeeds.
        if(this.connected) {
            lastErrorCount = 0;
            lastDisconnectErrorCount = 0;
        }
    }

    public int getLastErrorCount() {
        return lastErrorCount;
    }

    public int getLastDisconnectErrorCount() {
        return lastDisconnectErrorCount;
    }

    public void setLastDisconnectErrorCount(int errorCount) {
        this.lastDisconnectErrorCount = errorCount;
    }

    public void setLastErrorCount(int errorCount) {
        this.lastErrorCount = errorCount;
    }



    /**
     * Plain increments with no upper limit; the counts return to zero through setConnected(true)
     * or the explicit setters.
     */
    public void addLastErrorCount() {
        this.lastErrorCount++;
    }

    public void addLastDisconnectErrorCount() {
        this.lastDisconnectErrorCount++;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }


    public boolean isLost() {
        return lost;
    }

    public void setLost(boolean lost) {
        this.lost = lost;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isAutoconnect() {
        return autoconnect;
    }

    public void setAutoconnect(boolean autoconnect) {
        this.autoconnect = autoconnect;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }


    public boolean hasFoundHeader() {
        return FoundHeader;
    }

    public byte getITid() {
        return ITid;
    }

    public void setITid(byte IT_ID) {
        ITid = IT_ID;
        // Allowed only when the id is one of the two listed values and both reconnect and
        // autoconnect are already true. With the default id 0xff the result is false, and changing
        // reconnect or autoconnect later has no effect until setITid is called again.
        this.reconnectionAllowed = ((ITid == BluetoothLeService.ALPHA_E_CODE || ITid == BluetoothLeService.GAMMA_TRACER_XL2_CODE)&&this.reconnect && isAutoconnect());
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }


    public byte[] getHeader() {
        return Header;
    }

    public void setHeader(byte[] header) {
        // FoundHeader follows whether the array is null, so passing null clears it as well and
        // hasFoundHeader turns false again.
        Header = header;
        FoundHeader = (Header != null);
    }

    public byte[] getExtraDataA() {
        return ExtraDataA;
    }

    public void setExtraDataA(byte[] extraData) {
        ExtraDataA = extraData;
    }

    public byte[] getExtraDataB() {
        return ExtraDataB;
    }

    public void setExtraDataB(byte[] extraData) {
        ExtraDataB = extraData;
    }

    public boolean isGatt() {
        return this.gatt;
    }

    public void setGatt(boolean gatt) {
        this.gatt = gatt;
    }

    public long getLastCycle() {
        // Clamps negative stored values to zero, so after setLastCycle(-5) this returns 0, while
        // the Cycle string still shows -5.
        return (lastCycle > 0)?lastCycle:0;
    }

    public void setLastCycle(long lastCycle) {
        this.lastCycle = lastCycle;
        // Right-aligns the number in eight places after a fixed label: 42 gives "Cycle     :
        // 42 s", with six spaces before the digits.
        this.Cycle = "Cycle     : " + String.format(Locale.US, "%8d" + " s", lastCycle);        // in Sekunden
    }

    /**
     * Overwrites the text set by setLastCycle without changing lastCycle, and returns the new text
     * so the caller can use it at once.
     */
    public String setCycle(String cycle) {
        this.Cycle = cycle;
        return this.Cycle;
    }

    public String getCycle() {
        return this.Cycle;
    }

    /**
     * Devices whose name starts with "GT-XL2-" also need ExtraDataB to be null to count as empty.
     * This is not the opposite of isWorkingDevice: with only Header set, both methods return
     * false.
     */
    public boolean isEmptyDevice() {
        if (name.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) {
            return (Header == null && ExtraDataA == null && ExtraDataB == null);
        }
        return (Header == null && ExtraDataA == null);
    }

    /**
     * Requires every block that the matching branch of isEmptyDevice checks to be present, so
     * ExtraDataB matters only for names with the "GT-XL2-" prefix.
     */
    public boolean isWorkingDevice() {
        if (name.startsWith(BluetoothLeService.GAMMA_T_DIRECTORY_PREFIX)) {
            return (Header != null && ExtraDataA != null && ExtraDataB != null);
        }
        return (Header != null && ExtraDataA != null);
    }




    public String getDoseRate() {
        return dose_rate;
    }

    public void setDoseRate(String dose_rate) {
        this.dose_rate = dose_rate;
    }

    public String getDoseRateError() {
        return dose_rate_error;
    }

    public void setDoseRateError(String dose_rate_error) {
        this.dose_rate_error = dose_rate_error;
    }

    public String getDoseRateMean() {
        return dose_rate_mean;
    }

    public void setDoseRateMean(String dose_rate_mean) {
        this.dose_rate_mean = dose_rate_mean;
    }

    public String getDoseRateCH1() {
        return dose_rate_ch1;
    }

    public void setDoseRateCH1(String dose_rate_cH1) {
        this.dose_rate_ch1 = dose_rate_cH1;
    }

    public String getDoseRateCH3() {
        return dose_rate_ch3;
    }

    public void setDoseRateCH3(String dose_rate_cH3) {
        this.dose_rate_ch3 = dose_rate_cH3;
    }

    public String getDoseRateCH2() {
        return dose_rate_ch2;
    }

    public void setDoseRateCH2(String dose_rate_cH2) {
        this.dose_rate_ch2 = dose_rate_cH2;
    }


    public String getQA1() {
        return QA1;
    }

    public void setQA1(String QA1) {
        this.QA1 = QA1;
    }

    public String getQA2() {
        return QA2;
    }

    public void setQA2(String QA2) {
        this.QA2 = QA2;
    }

    public String getQA3() {
        return QA3;
    }

    public void setQA3(String QA3) {
        this.QA3 = QA3;
    }

    public String getQA5() {
        return QA5;
    }

    public void setQA5(String QA5) {
        this.QA5 = QA5;
    }


    public String getRain() {
        return Rain;
    }

    public void setRain(String rain) {
        Rain = rain;
    }

    public String getEcho1() {
        return Echo1;
    }

    public void setEcho1(String echo1) {
        Echo1 = echo1;
    }

    public String getEcho3() {
        return Echo3;
    }

    public void setEcho3(String echo3) {
        Echo3 = echo3;
    }




    public String getGPSLon() {
        return GPSLon;
    }

    public void setGPSLon(String GPS) {
        GPSLon = GPS;
    }

    public String getGPSLat() {
        return GPSLat;
    }

    public void setGPSLat(String GPS) {
        GPSLat = GPS;
    }

    public String getGPSHeight() {
        return GPS_Height;
    }

    public void setGPSHeight(String GPS_Height) {
        this.GPS_Height = GPS_Height;
    }



    public String getBatteryVoltage() {
        return BatteryVoltage;
    }

    public void setBatteryVoltage(String batteryVoltage) {
        BatteryVoltage = batteryVoltage;
    }

    public String getBatteryCapacity() {
        return BatteryCapacity;
    }

    public void setBatteryCapacity(String batteryCapacity) {
        BatteryCapacity = batteryCapacity;
    }

    public String getConsumption() {
        return Consumption;
    }

    public void setConsumption(String consumption) {
        Consumption = consumption;
    }

    public String getChargeCurrent() {
        return Charge_current;
    }

    public void setChargeCurrent(String charge_current) {
        Charge_current = charge_current;
    }

    public String getBatteryLife() {
        return BatteryLife;
    }

    public void setBatteryLife(String batteryLife) {
        BatteryLife = batteryLife;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
