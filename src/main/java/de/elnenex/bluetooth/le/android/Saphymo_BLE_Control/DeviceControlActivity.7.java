/*
 * Keeps a list of BLE devices, each with five graph series, and moves device data from two message
 * threads to the UI and to log files. The adapter holds two lists that it keeps at matching
 * indices: devices and their series arrays. updateGraphData copies each device's latest points
 * into those series. DataOperatorThread and FtpOperatorThread each run a Looper and route an
 * Intent by the message's arg1 code. UI intents are rebroadcast, while storage intents are written
 * as a file and then get a .nomedia file in the device's folder, looked up by address in
 * myFolderTable. Messages are posted only while mBluetoothLeService or mFtpConnectionService is
 * set.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Toast;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import timber.log.Timber;

public class DeviceControlActivity extends ListActivity {
	/**
	 * addDevice and remove change mLeDevices and myLeSeries together, so index i in one list
	 * belongs to index i in the other.
	 */
	public class BleDeviceListAdapter extends BaseAdapter {
		/**
		 * Only stored by showDetails(boolean); nothing shown here reads it.
		 */
		private boolean showDetails = false;
        private ArrayList<DeviceDataBLE> mLeDevices;
        private ArrayList<LineGraphSeries[]> myLeSeries;
        double mLastRandom = 2;
        Random mRand = new Random();
		
        private LayoutInflater mInflator;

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
            } else if(((device.getName().trim().toLowerCase().startsWith("AlphaE-".toLowerCase()) == false) &&
    				(device.getName().trim().toLowerCase().startsWith("GT-XL2-".toLowerCase()) == false))) { 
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
       		LineGraphSeries<DataPoint> s = myLeSeries.get(i)[0];
        	try {
        		// Points with x of 1000 or less, such as a zero time, are treated as not yet set
        		// and skipped.
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        		dp = device.getDoseDataPoint();
        		s = myLeSeries.get(i)[1];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        	    dp = device.getTempDataPoint();
        	    s = myLeSeries.get(i)[2];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
               	dp = device.getPressureDataPoint();
               	s = myLeSeries.get(i)[3];
        		if ((s != null) && (dp.getX() > 1000)) {
        			s.appendData(new DataPoint(dp.getX(), dp.getY()), scroll, mp);
        		}
        		dp = device.getHumidityDataPoint(); 
        	    s = myLeSeries.get(i)[4];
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
    	
       	if ("de.elnenex.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA".equals(data.getAction()) || "de.elnenex.bluetooth.le.Saphymo_BLE_Control.REFRESH_DATA".equals(data.getAction())) {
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
		
       	if ("de.elnenex.bluetooth.le.Saphymo_BLE_Control.ftp_data_send".equals(data.getAction())) {
       		String sUpf = data.getStringExtra("EXTRA_DATA");
       		String mAddress = data.getStringExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_ADDRESS").trim();
       		String mName = data.getStringExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_NAME").trim();
       		// When the time extra is missing, the fallback uses the deprecated Date(year, month,
       		// day) constructor. Its year counts from 1900 and its month from zero.
       		Date mt = new Date(data.getLongExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_MTIME", (new Date(2000, 1, 1)).getTime()));
       		String serialNo = data.getStringExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_SERIALNO").trim();
       		byte mHeaderTypeID = data.getByteExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_DEVICETYPE", (byte)0x0);
       		byte mHeaderProtocolID = data.getByteExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_PROTOCOL_ID", (byte) 0x0);
       		if (mHeaderTypeID == 0x08)
       		{
       			data.getStringExtra("de.elnenex.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_USERSERIALNO").trim();
       		}
       		File dataFileLog = null;
       		
	        // Any empty field or other device type logs an error, and nothing is written.
	        if (((sUpf == null) || sUpf.isEmpty())  ||
	        	(mAddress == null) || mAddress.isEmpty() ||
	        	(serialNo == null) || (serialNo.isEmpty()) ||
	        	(mName == null) || (mName.trim().isEmpty())||
	        	((mHeaderTypeID != 0x28) && (mHeaderTypeID != 0x08))) { // only device types 0x28 and 0x08 are stored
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
		        			File dataPath = getLogStorageDir("SaphymoBLE", mName.trim());
		        			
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
			        				ShowDialog(11, 0);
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
		        		ShowDialog(11, 0);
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
						ShowDialog(11, 0);
						Timber.d(x, ":ERROR: Filecontent (upf) not written:"+dataFileLog.getPath()+" :: ");
					}
				} else {
					Timber.w("File NOT written to Directory for DeviveName: "+mName);
				}

				// Flushing before close pushes the buffered text to the file. Close errors are
				// ignored.
				if (myOutWriter != null) {
					try {
						myOutWriter.flush();
						myOutWriter.close();
					} catch (IOException e) {}
				}
				
				if (myFolderTable != null) {
					String path = myFolderTable.get(mAddress);
					if (path != null) {
						path = path.trim();
						// A separator is added only when needed, so "/a/b" and "/a/b/" both give
						// "/a/b/.nomedia".
						String path1 = path + ((path.endsWith(File.separator)==true) ? "" : File.separator) +".nomedia";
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
    /**
     * Used as the Toast context in the series tap listener.
     */
    private DeviceControlActivity mySelf = null;
	
	/**
	 * When null, FtpOperatorThread posts no messages and ignores code 3.
	 * DataOperatorThread.doExtendedActions also requires it.
	 */
	private FtpService mFtpConnectionService = null;

	private File dataPath = null;
    
	/**
	 * One title per series index; addDevice reads slots 0 to 4.
	 */
	public static final String[] SeriesTitles = new String[5];
	/**
	 * Shared static formatter from DeviceDataBLE. SimpleDateFormat is not thread-safe, so calls on
	 * it should stay on one thread.
	 */
	private static final SimpleDateFormat mUpfDateFormat = DeviceDataBLE.upfDateFormat;
	  
    /**
     * Static switch; while false, updateGraphData adds no points.
     */
    private static boolean mMultitouch = true;
    
    @SuppressLint("UseSparseArrays")
	private class DataOperatorThread extends Thread {
        private volatile int threadState = 0;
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
                    	if (msg.arg1 == 5) {
                    		sendDataIntentToUIandFtp((Intent) msg.obj);	
                    	} else if (msg.arg1 == 6) {
                    		sendDataIntentToUI((Intent)msg.obj);	
                    	} else if (msg.arg1 == -1) {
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
        private volatile int threadState = 0;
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
                        if((mFtpConnectionService!=null) && (msg.arg1 == 3)) {
                        	sendDataToStorage((Intent) msg.obj);
                        } else if (msg.arg1 == -1) {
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

    /**
     * Maps a trimmed device address to that device's folder path, used for the .nomedia file and
     * the rescan after each write.
     */
    private Hashtable<String, String> myFolderTable = new Hashtable<String, String>();

	/**
	 * When null, DataOperatorThread.doActions posts nothing.
	 */
	private BluetoothLeService mBluetoothLeService = null;


}
