/*
 * Binds each Bluetooth LE device in a list screen to a row view showing its readings, connection
 * state, signal strength, a countdown bar and a line graph of one selected series. The adapter
 * holds two lists, devices and per-device arrays of graph series, both read at the same list
 * position. getView builds and wires a holder when no view is passed in; when a view is reused, it
 * rescales the graph from the title of the series it already shows. The device name prefix picks
 * one of two layouts, each with a compact and a detail variant chosen by showDetails. Static
 * fields shared by every row (touch flag, axis ranges, active series index, series titles,
 * context) steer what each row draws.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class DeviceControlActivity extends ListActivity {
    private final static String TAG = DeviceControlActivity.class.getSimpleName();
    /**
     * Locale.US fixes the decimal point and grouping, so y-axis labels and the min/max texts look
     * the same whatever locale the phone uses.
     */
    private static final NumberFormat mNumberFormat = NumberFormat.getNumberInstance(Locale.US);

    private DeviceControlActivity mySelf=null;
	public static final String[] SeriesTitles=new String[5]; //(Rn, Dose, T, p, h)
    public static Context mContext=null;
    /**
     * Gates all graph interaction: when false, graph button and graph area are hidden and the lock
     * checkboxes' listener returns at once.
     */
    private static boolean mMultitouch=true;
	/**
	 * Default y range for the temperature series, applied only when a reused row shows that
	 * series; pressure uses the pair below the same way.
	 */
	private static int mTmin=-5;
	private static int mTmax=40;
	private static int mPmin=900;
	private static int mPmax=1100;
	/**
	 * Index into each device's series array choosing which of the five series a newly built row
	 * graphs; static and volatile, so one value is shared by every row and every thread that reads
	 * it.
	 */
	private static volatile int mActiveSeries=0;
	
	/**
     * Adopt the ListAdapter to the special needs for our BLE Devices
     */
	public class BleDeviceListAdapter extends BaseAdapter {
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
        private LayoutInflater mInflator = DeviceControlActivity.this.getLayoutInflater();
        /**
         * Chooses the detail or compact variant of every row on the next getView.
         */
        private boolean showDetails = false;

        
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
        			return ""+this.mDateFormat.format(new Date((long)value));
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
                if (mDevName.startsWith("AlphaE-"))
                	refDevice=40;
                else if (mDevName.startsWith("GT-XL2-"))
                	refDevice=8;
                
                int mITid=device.getITid();
                // Unknown prefixes are reported through notifyUser with code 16 and the name
                // before the early return.
                if (refDevice<0) notifyUser(16, mDevName);
                
                if (refDevice<=-1) return view;
                
                
                // Only a fresh view gets listeners, graph setup and the first series; a recycled
                // view keeps whatever series it was built with.
                if (view==null) {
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
                	if (mDevName.startsWith("AlphaE-")) {
                    	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace("AlphaE-".toUpperCase(), "").trim());
                    	viewHolder.speedSelect.setVisibility(View.GONE);
                	} else if (mDevName.startsWith("GT-XL2-")) {
                    	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace("GT-XL2-".toUpperCase(), "").trim().concat("  <"+device.getUserSerial()+">"));
                    	viewHolder.speedSelect.setVisibility(View.GONE);
                	}
                   	viewHolder.deviceName.setTextColor(Color.WHITE);
                   	viewHolder.deviceState.setText(getString(R.string.connecting));
                   	viewHolder.deviceState.setTextColor(Color.RED);
                } else if (i>-1) {
                    // Reuse path: the holder must have been stored on this view by the branch
                    // above.
                    viewHolder = (DeviceControlActivity.BleViewHolder) view.getTag();
                    viewHolder.deviceGraphLockMin.setTag(i);
                    viewHolder.deviceGraphLockMax.setTag(i);
                    // The graph is expected to hold at least one series, as added when the view
                    // was built; its title picks the y scaling.
                    viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    if (mMultitouch) {
                    	// scale the graph according to the series currently shown
                    	String name=((Series)viewHolder.graph.getSeries().get(0)).getTitle();
                    	// Rn and dose series let y follow the data; the other three pin y to fixed
                    	// ranges and allow vertical scrolling.
                    	if (name.equals(SeriesTitles[0])) {
                    		Unit=viewHolder.deviceRnMean.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(false);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[1])) {
                    		Unit=viewHolder.deviceDose.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(false);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[2])) {
                    		Unit=viewHolder.deviceTemp.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(true);
                    		// With the defaults, temperature shows -5 to 40 and pressure 900 to
                    		// 1100.
                    		viewHolder.graph.getViewport().setMinY(mTmin);
                    		viewHolder.graph.getViewport().setMaxY(mTmax);
                    		viewHolder.graph.getViewport().setScrollableY(true);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[3])) {
                    		Unit=viewHolder.devicePressure.getText().toString().trim();
                    		viewHolder.graph.getViewport().setYAxisBoundsManual(true);
                    		viewHolder.graph.getViewport().setMinY(mPmin);
                    		viewHolder.graph.getViewport().setMaxY(mPmax);
                    		viewHolder.graph.getViewport().setScrollableY(true);
                    		viewHolder.graph.getGridLabelRenderer().setNumVerticalLabels(3);
                    	} else if (name.equals(SeriesTitles[4])) {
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
            		if (refDevice==40 || refDevice==8) view.setVisibility(View.VISIBLE);
                	// Detail variant for code 40 shows all five reading fields with a medium dose
                	// text; for code 8 it shows the cycle text, a large dose text and the full
                	// table.
                	if (showDetails) {
                  		if (refDevice==40) {
                   			viewHolder.gtTable.setVisibility(View.GONE);
                   			viewHolder.deviceRnMean.setVisibility(View.VISIBLE);
                   			viewHolder.deviceTemp.setVisibility(View.VISIBLE);
                   			viewHolder.devicePressure.setVisibility(View.VISIBLE);
                   			viewHolder.deviceHumidity.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setVisibility(View.VISIBLE);
                   			viewHolder.deviceDose.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Medium);
                   			if(mMultitouch) viewHolder.deviceGraph.setVisibility(View.VISIBLE);
                       	}else if (refDevice==8) {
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
                   		if (refDevice==40) {
                   			viewHolder.deviceRnMean.setVisibility(View.VISIBLE);
                   			viewHolder.gtTable.setVisibility(View.GONE);
                   			viewHolder.deviceTemp.setVisibility(View.GONE);
                   			viewHolder.deviceTemperature.setVisibility(View.GONE);
                   			viewHolder.devicePressure.setVisibility(View.GONE);
                   			viewHolder.deviceHumidity.setVisibility(View.GONE);
                   			viewHolder.deviceDose.setVisibility(View.GONE);
                   			viewHolder.deviceGraph.setVisibility(View.GONE);
                  		}else if (refDevice==8) {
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
	            	if (refDevice==40) {
	                	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace("AlphaE-".toUpperCase(),"").trim());
	                	viewHolder.speedSelect.setVisibility(View.GONE);
	            	}else if (refDevice==8) {
		            	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace("GT-XL2-".toUpperCase(),"").trim().concat("  <"+device.getUserSerial()+">"));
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
		            	if (device.isFastMode()==0xff) {
		            		viewHolder.deviceName.setTextColor(Color.RED);
		            	} else if (device.isFastMode()>0) {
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
		            	if (mDevName.startsWith("AlphaE-")) {
			            	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace("AlphaE-".toUpperCase(),"").trim());
			            	viewHolder.speedSelect.setVisibility(View.GONE);
		            	}else if (mDevName.startsWith("GT-XL2-")) {
			            	viewHolder.deviceName.setText(mDevName.trim().toUpperCase().replace("GT-XL2-".toUpperCase(),"").trim().concat("  <"+device.getUserSerial()+">"));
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
	            	if (refDevice==40) {
	               		viewHolder.deviceMTime.setText(device.getMTime());
	               		viewHolder.deviceRnMean.setText(device.getRNMean());
	               		viewHolder.deviceTemp.setText(device.getTemp());
	               		viewHolder.devicePressure.setText(device.getPressure());
	               		viewHolder.deviceHumidity.setText(device.getHumidity());
	               		viewHolder.deviceDose.setText(device.getDose());
	               	}else if (refDevice==8) {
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
	               	viewHolder.deviceSeriesMin.setText(mNumberFormat.format(((Series)viewHolder.graph.getSeries().get(0)).getLowestValueY())+" "+Unit); 
	               	viewHolder.deviceSeriesMax.setText(mNumberFormat.format(((Series)viewHolder.graph.getSeries().get(0)).getHighestValueY())+" "+Unit); 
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
                // Logged at debug level through Timber; the view is returned in whatever state
                // binding reached, which may still be null.
                Timber.d(x, ":getView: Unexpected Error while creating device based View: ");
                return view;
            }
        }
    }
}
