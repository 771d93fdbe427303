/*
 * Decodes the raw bytes a BLE measuring device delivered into two outputs: display strings stored
 * on that device's DeviceDataBLE, and a UPF text record of nested tags. The bytes are a header,
 * data block A and, for one device type, block B. The handler takes an update intent and finds the
 * device by its GATT address in mDeviceDataList. It validates the buffers and decodes them along a
 * branch chosen by header byte 0 (40 or 8) and the protocol byte. It then forwards the intent to
 * the UI, sends the record to the file service in a new intent, and clears the buffers.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;
import android.app.ListActivity;
import android.content.Intent;

import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

/**
 * Holds the per-address device map, the SI/US unit switch, the optional bit-name table and the
 * last decoded protocol byte, all read or written by the record builder below.
 */
public class DeviceControlActivity extends ListActivity {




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
	
	/**
	 * Refers to the same formatter object as DeviceDataBLE.upfDateFormat, so the stored
	 * measurement time text and the TIME and RTIME attributes share one pattern and time zone.
	 */
	private static final SimpleDateFormat mUpfDateFormat = DeviceDataBLE.upfDateFormat;
	
	/**
	 * Optional names for status bits, looked up under keys such as "GT-XL2-QA1". When null or
	 * empty, the four type 8 status bytes display as plain numbers. Otherwise each present key
	 * turns its byte into a '+'-joined list of bit names. The field is static, so every instance
	 * shares it.
	 */
	private static HashMap<String,GammaT_ITDT_Entry> mITDTMap = null;
	
	/**
	 * Chooses display units: true gives SI texts and view mode "SI", false converts several values
	 * and sets "US". As traced below, some conversions also change the UPF value or the data
	 * point.
	 */
	private boolean siUnits = true;
	
	/**
	 * Overwritten on each decoded record with header byte 1; the type 40 branch compares it with 1
	 * and 2.
	 */
	private int protocol_ID = 0 ;
	/**
	 * Keyed by the GATT address string from the intent extra; an address with no entry ends
	 * processing with a log line.
	 */
	private HashMap<String, DeviceDataBLE> mDeviceDataList = null;

	/*
	 *      generate UPF record & send data to UI-activity and file-service.
	 */
	private void sendDataIntentToUIandFtp(Intent intent) {

		intent.getAction();
		// The address is both the map key and an extra of the file-service intent; it is logged
		// when the action check fails.
		String address = intent.getStringExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_ADDRESS");

		// The whole body sits in one try. Any runtime failure, such as a buffer shorter than the
		// offsets read or a null string, is only logged at the outer catch. In that case nothing
		// reaches the UI or file service, and the stored buffers are not cleared.
		try {
			// Only the UPDATE_DATA action is decoded; any other action is logged and dropped.
			if (!intent.getAction().equals("de.example.bluetooth.le.Saphymo_BLE_Control.UPDATE_DATA")) {
				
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

				if (!((itid == 40) || (itid == 8))) {

					Timber.e(":Device Data generation failed: Device Data Error: device ITid was invalid : " + itid);
					
					return;
				}

				if ((itid == 40) || (itid == 8)) {
					// Both types need block A; only type 8 also needs block B, which is why B may
					// stay null for type 40.
					if (null == extraDeviceDataA || extraDeviceDataA.length <= 0) {
						Timber.e(":Device Data generation failed: Device Data Error: device data A was null or empty");
						return;
					}
				}

				if (itid == 8) {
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
				String UPF_HEADER = itid==40? ALPHA_E_HEADER : itid==8? GAMMA_T_HEADER:DEFAULT_UPF_HEADER;
				StringBuilder sUpf = new StringBuilder(UPF_HEADER);
				// Time the record is built; it is written as RTIME beside the device's measurement
				// time.
				Date rt = new Date();		
				long mtime = 0;
	
				// measurement time in seconds, big endian: header bytes 10..13 (Alpha-E) or 2..5 (Gamma-T)
				if(itid == 40){
					// Four header bytes form an unsigned big-endian count of seconds. Each byte is
					// masked with 0xFF before shifting so sign extension cannot reach the higher
					// bits. The product is milliseconds for Date. Example: bytes 00 00 0E 10 give
					// 3600 s, so mtime is 3600000. Type 40 reads bytes 10..13, so its header needs
					// at least 14 bytes.
					mtime = ((((long)deviceHeaderData[10]&0xFF)<<24)|(((long)deviceHeaderData[11]&0xFF)<<16)|(((long)deviceHeaderData[12]&0xFF)<<8)|((long)deviceHeaderData[13]&0xFF)) * 1000L;
				}else if (itid == 8){
					// Type 8 holds the same 32-bit seconds value in header bytes 2..5.
					mtime = ((((long)deviceHeaderData[2]&0xFF)<<24)|(((long)deviceHeaderData[3]&0xFF)<<16)|(((long)deviceHeaderData[4]&0xFF)<<8)|((long)deviceHeaderData[5]&0xFF)) * 1000L;
				}  
				// This one Date feeds the stored MTime text, the MTimeValue, the TIME attribute
				// and the EXTRA_GATT_MTIME extra, so all four agree.
				Date mt = cvtToGmt(new Date(mtime));
	
				deviceData.setMTime("" + mUpfDateFormat.format(mt));
				deviceData.setMTimeValue(mt);
				
				// The cast keeps the sign, so a header byte above 0x7F gives a negative ID that
				// matches neither 1 nor 2.
				protocol_ID = (int)(deviceHeaderData[1]); 
				deviceData.setProtocolType(protocol_ID);

				StringBuffer serialNo = new StringBuffer("");
				// The type 40 serial is header bytes 2..9, each cast to one char; the trim below
				// drops leading and trailing characters up to U+0020.
				if(itid == 40){
					serialNo.append((char)deviceHeaderData[2]);
					serialNo.append((char)deviceHeaderData[3]);
					serialNo.append((char)deviceHeaderData[4]);
					serialNo.append((char)deviceHeaderData[5]);
					serialNo.append((char)deviceHeaderData[6]);
					serialNo.append((char)deviceHeaderData[7]);
					serialNo.append((char)deviceHeaderData[8]);
					serialNo.append((char)deviceHeaderData[9]);
				} else if(itid == 8){
					// The type 8 serial is the GATT name with every "GT-XL2-" removed, e.g.
					// "GT-XL2-1234" gives "1234".
					serialNo.append(gattName.replace("GT-XL2-", ""));
				}
			
				String serialNr = serialNo.toString().trim();  	
		
				// MI carries the serial; type 8 adds CUST_SN from the user serial, which is
				// trimmed and so must be non-null.
				sUpf.append("<MI SN='");
				sUpf.append(serialNr.trim());
				if (itid == 8){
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
				
				
				if (itid == 40) {
				
					byte[] deviceData_A = extraDeviceDataA;
					
					// Protocol 1 keeps the cycle counter and first value in block A bytes 0..3.
					// Any other protocol takes them from header bytes 14..17, so that header needs
					// 18 bytes.
					if(protocol_ID == (int)1) {
						// Unsigned big-endian 16-bit counter: bytes 01 2C give 300, written as
						// CYCLE='-300' with the minus sign before the number.
						int cyc = (((int)deviceData_A[0]&0xFF)<<8) + ((int)deviceData_A[1]&0xFF);
						deviceData.setLastCycle(cyc);
						sUpf.append(" CYCLE='-");
						sUpf.append(cyc);
						sUpf.append("'>");
						sUpf.append("\r\n");
						
						Float v13 = read_2float( deviceData_A[2], deviceData_A[3]) ;
						
						if( v13.isInfinite() || v13.isNaN() ) {
							sUpf.append("<V T='1'>NaN</V>");
						} else {
							// Locale.US fixes the decimal point to '.' whatever the phone locale;
							// infinite and NaN results are written as the text NaN instead.
							sUpf.append(String.format(Locale.US, "<V T='1'>%8.2f</V>", v13));
						}
						
						sUpf.append("\r\n");
					} else {
						int cyc = (((int)deviceHeaderData[14]&0xFF)<<8) + ((int)deviceHeaderData[15]&0xFF);
						deviceData.setLastCycle(cyc);
						sUpf.append(" CYCLE='-");
						sUpf.append(cyc);
						sUpf.append("'>");
						sUpf.append("\r\n");
						
						// here the first value is taken from the header
						Float v13a = read_2float( deviceHeaderData[16], deviceHeaderData[17]) ;
						
						if( v13a.isInfinite() || v13a.isNaN() ) {
							sUpf.append("<V T='1'>NaN</V>");
						} else {
							sUpf.append(String.format(Locale.US, "<V T='1'>%8.2f</V>", v13a));
						}
						
						sUpf.append("\r\n");
					}
					
					// Where the measured values start in block A. Protocol 1 starts after the four
					// bytes already read. Protocol 2 starts at 0. Any other protocol keeps 4.
					// Counting the reads below, block A needs 19 bytes for protocol 1 (bytes
					// 4..18) and for protocol 2 (bytes 0..18).
					int offset = 4;
					if( protocol_ID == (int)2) {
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
					Float dv0 = read_2float(deviceData_A[offset++], deviceData_A[offset++]);
					StringBuilder sb = new StringBuilder("");
					if( dv0.isNaN() || dv0.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='10099'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-8.2f Bq/m3", dv0));
						} else {
							// 1 pCi/l equals 37 Bq/m3, so 370 becomes 10.00. The divided value
							// also goes into UPF and the data point, so in US mode the record
							// holds pCi/l.
							dv0 = dv0 / (float)37;
							sb.append(String.format(Locale.US, "%-8.2f pCi/l", dv0));   // pCi/l
						}
						sUpf.append(String.format(Locale.US, "<V T='10099'>%8.2f</V>", dv0));
					} 
					// Text and data point are set even for NaN; the data point then stores the NaN
					// itself.
					deviceData.setRNMean(sb.toString());
					deviceData.setRNMeanDataPoint(dv0);
					sUpf.append("\r\n");
					
					// Rn mean error
					Float v4=read_2float( deviceData_A[offset++], deviceData_A[offset++]) ;
					if( v4.isNaN() || v4.isInfinite() ) {
						sUpf.append("<V T='10101'>NaN</V>");
					} else {
						sUpf.append(String.format(Locale.US, "<V T='10101'>%8.2f</V>", v4));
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
					Float v9 = (((int)deviceData_A[offset] & 0xFF) - 95) / (float)2; // °C
					if(displaySI) {
						sb.append(String.format(Locale.US, "%-6.1f", v9));
						sb.append(" °C");
					} else {
						v9 = v9 * 1.8f + 32f;
						sb.append(String.format(Locale.US, "%-6.1f", v9));
						sb.append(" °F");
					}
					deviceData.setTemp(sb.toString());
					deviceData.setTempDataPoint(v9);
					
					
					sUpf.append("<V T='2'>");
					// This division is integer, so the UPF value loses the half degree: byte 120
					// displays 12.5 °C but writes 12. This read is also where offset moves past
					// the temperature byte.
					sUpf.append( ( ((int)deviceData_A[offset++] & 0xFF) - 95) / 2 );
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					// Only protocol 2 carries humidity (1 byte) and air pressure (4 bytes) before
					// the dose. For other protocols the texts become a single space and the data
					// points zero, so values from an earlier record are overwritten.
					if( protocol_ID == (int)2) {
						
						// Humidity
						Float v10 = (float)(((int)deviceData_A[offset++] & 0xFF)); //%RH {0...100}
						
						deviceData.setHumidity(""+v10.intValue()+" %rH");
						deviceData.setHumidityDataPoint(v10);
						
						sUpf.append("<V T='4'>");
						sUpf.append( v10.intValue() );
						sUpf.append("</V>");
						sUpf.append("\r\n");
	
						// Air Pressure
						Float v11 = this.read_4float( deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++] );	
						sb = new StringBuilder("");
						if( v11.isNaN() || v11.isInfinite() ) {
							sb.append("NaN");
							sUpf.append("<V T='YYYYY'>NaN</V>");
						} else {
							sUpf.append(String.format(Locale.US, "<V T='5'>%8.2f</V>", v11));
							
							if(displaySI) {
								sb.append(String.format(Locale.US, "%-8.2f mBar", v11));
							} else {
								// UPF has already received the millibar value. Only the display
								// text and the data point switch to psi, e.g. 1013.25 mbar shows
								// as about 14.6959 psi.
								v11 = v11 * 0.0145037f;
								sb.append(String.format(Locale.US, "%-8.4f psi", v11));
							}
						}
						
						deviceData.setPressure(sb.toString());
						deviceData.setPressureDataPoint(v11);
	
						sUpf.append("\r\n");
					} else  {
						
						deviceData.setHumidity(" ");
						deviceData.setPressure(" ");
						deviceData.setHumidityDataPoint(0.0F);
						deviceData.setPressureDataPoint(0.0F);
					}
	
					// Dose
					Float v12 = this.read_4float( deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++], deviceData_A[offset++] );	
					sb = new StringBuilder("");
					if( v12.isNaN() || v12.isInfinite() ) {
						sb.append("NaN");
						sUpf.append("<V T='198'>NaN</V>");
					} else {
						if(displaySI) {
							sb.append(String.format(Locale.US, "%-8.2f uSv", v12));
						} else {
							// 1 mrem is 10 uSv, so 25 uSv shows as 2.50 mrem. The divided value
							// also goes into UPF (width 12, four decimals) and into the data
							// point.
							v12 = v12 / (float)10;
							sb.append(String.format(Locale.US, "%-8.2f mrem", v12));
						}
						  						
						sUpf.append(String.format(Locale.US, "<V T='198'>%12.4f</V>", v12));
					}
					
					deviceData.setDose(sb.toString());
					deviceData.setDoseDataPoint(v12);
	
					sUpf.append("\r\n");
					
					Float v74 = read_2float(deviceData_A[offset++], deviceData_A[offset++]);
					if( v74.isNaN() || v74.isInfinite() ) {
						sUpf.append("<V T='74'>NaN</V>");
					} else {
						sUpf.append(String.format(Locale.US, "<V T='74'>%8.2f</V>", v74));
					}
					
					sUpf.append("\r\n");
					
					// Protocol 1 has one more byte at the end of block A, byte 18.
					if( protocol_ID == (int)1 ) {
						sUpf.append("<V T='10104'>");
						sUpf.append( (int)deviceData_A[offset++] & 0xFF );	
						sUpf.append("</V>");	
						sUpf.append("\r\n");
					}
	
				} else if (itid == 8) {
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
					int cyc = (((int)data[offset++]&0xFF)<<8) + ((int)data[offset++]&0xFF);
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
						
						deviceData.setQA1("" + ((int) data[offset] & 0xFF));
						
						sUpf.append("<V T='25'>");
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 2
						deviceData.setQA2("" + ((int) data[offset] & 0xFF));
						sUpf.append("<V T='10109'>");
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 3
						deviceData.setQA3("" + ((int) data[offset] & 0xFF));
						sUpf.append("<V T='10110'>");
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 5
						deviceData.setQA5("" + ((int) data[offset] & 0xFF));
						sUpf.append("<V T='10111'>");
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
					} else {
						
						//  Error status byte for Quality Assurance 1, set bits are named from the ITDT map
						if(mITDTMap.containsKey("GT-XL2-QA1")) {
							
							StringBuilder qa1Str = new StringBuilder("");
							int val = (int) data[offset] & 0xFF;   
							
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
							deviceData.setQA1("" + ((int) data[offset] & 0xFF));
						}
						
						// UPF always receives the raw byte number, whatever text the display got.
						sUpf.append("<V T='25'>");
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 2
						
						if(mITDTMap.containsKey("GT-XL2-QA2")) {
							
							StringBuilder qa2Str = new StringBuilder("");
							int val = (int) data[offset] & 0xFF;
							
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
							deviceData.setQA2("" + ((int) data[offset] & 0xFF));
						}
						
						sUpf.append("<V T='10109'>");
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 3
						
						if(mITDTMap.containsKey("GT-XL2-QA3")) {
							
							StringBuilder qa3Str = new StringBuilder("");
							int val = (int) data[offset] & 0xFF;
							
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
							deviceData.setQA3("" + ((int) data[offset] & 0xFF));
						}
							
							
						sUpf.append("<V T='10110'>");	
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
						
						// error status 5
						
						if(mITDTMap.containsKey("GT-XL2-QA5")) {
								
								StringBuilder qa5Str = new StringBuilder("");
								int val = (int) data[offset] & 0xFF;
								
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
							deviceData.setQA5("" + ((int) data[offset] & 0xFF));
						}
						
						sUpf.append("<V T='10111'>" );
						sUpf.append( (int)data[offset++] & 0xFF );
						sUpf.append("</V>");
						sUpf.append("\r\n");
					}
					
					// temperature sensor (data point and UPF value stay in °C)
					sb = new StringBuilder("");;
					// Same byte coding as type 40 but with float division, so UPF keeps the half
					// degree. The "%-6.1f" format left-justifies to six characters, so byte 120
					// writes "12.5" plus two trailing spaces inside the tag.
					Float v2 = ((((int)data[offset++]) & 0xFF) - 95) / 2f;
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
					Float v10036 = ((int)data[offset] & 0xFF)*1f;
					
					sb.append(String.format(Locale.US, "%-14.0f Cpm", v10036));
					
					deviceData.setEcho1(sb.toString());
					
					sUpf.append("<V T='10036'>");
					sUpf.append( (int)data[offset++] & 0xFF );
					sUpf.append("</V>");
					sUpf.append("\r\n");
					
					// echo sensor 3 (display and UPF value come from the same byte)
					sb = new StringBuilder("");;
					Float v10037 = ((int)data[offset] & 0xFF)*1f;
					
					sb.append(String.format(Locale.US, "%-14.0f Cpm", v10037));
	
					deviceData.setEcho3(sb.toString());
					
					sUpf.append("<V T='10037'>");
					sUpf.append( (int)data[offset++] & 0xFF );
					sUpf.append("</V>");
					sUpf.append("\r\n");					 
		
					// GPS, 7 bytes compressed, big endian
					long l = (((long)data[offset++]) & 0xFFL) << 48;
					l |= (((long)data[offset++]) & 0xFFL) << 40;
					l |= (((long)data[offset++]) & 0xFFL) << 32;
					l |= (((long)data[offset++]) & 0xFFL) << 24;
					l |= (((long)data[offset++]) & 0xFFL) << 16;
					l |= (((long)data[offset++]) & 0xFFL) << 8;
					l |= (((long)data[offset++]) & 0xFFL);
		
					GPS gps = ComprGPS2GPS(l);
		
					sb = new StringBuilder("");
					// Shows the hemisphere word chosen by LatN, then the three latitude parts with
					// degree, minute and second marks. The first two parts are cast to int.
					// Longitude pads "East " and "West " to the same width.
					sb.append(String.format(Locale.US,"%s  %2d° %2d' %.6f\"", gps.LatN?"North":"South", (int)gps.Lat1, (int)gps.Lat2, gps.Lat3));
					deviceData.setGPSLat(sb.toString());
					
					sb = new StringBuilder("");
					sb.append(String.format(Locale.US,"%s  %2d° %2d' %.6f\"", gps.LngE?"East ":"West ", (int)gps.Lng1, (int)gps.Lng2, gps.Lng3));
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
					Float v1160 = (((int) data[offset++]) & 0xFF) * 1f;
					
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
					Intent ftpIntent = new Intent("de.example.bluetooth.le.Saphymo_BLE_Control.ftp_data_send"); 
					ftpIntent.putExtra("EXTRA_DATA", sUpf.toString());
					ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_ADDRESS", address.trim());
					ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_NAME", gattName.trim());
					ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_MTIME", mt.getTime());
					ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_SERIALNO", serialNr.toString()); 
					
					if(itid == 8) {
						ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_USERSERIALNO", deviceData.getUserSerial().trim());
					}
					
					// Both the type and header byte 1 are passed as byte extras, not int.
					ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_DEVICETYPE", itid);
					ftpIntent.putExtra("de.example.bluetooth.le.Saphymo_BLE_Control.EXTRA_GATT_PROTOCOL_ID", deviceHeaderData[1]);
					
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
	}
