/*
 * Holds one saved Bluetooth device entry (name, address, hardware label, PIN and auto-connect
 * flag) as a serializable bean. Every field starts non-null, and each setter stores its argument
 * as given.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import java.io.Serializable;

public class Bookmark implements Serializable {

	private static final long serialVersionUID = 1L;

	private String Devicename = "";
	private String MAC = "";
	private String HardWare = "";
	/**
	 * Defaults to a four-character PIN, matching the default length of 4 that Cipher.decrypt
	 * returns.
	 */
	private String PIN="0000";
	/**
	 * Boxed, but isAutoconnect unboxes it, so setting it to null through reflection or
	 * serialization would throw there.
	 */
	private Boolean autoconnect=false;

	public Bookmark() {
	}

    public String getDevicename() {
        return Devicename;
    }

    public void setDevicename(String devicename) {
        this.Devicename = devicename;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public boolean isAutoconnect() {
        return autoconnect;
    }

    public void setAutoconnect(boolean autoconnect) {
        this.autoconnect = autoconnect;
    }

    public String getHardWare() {
        return HardWare;
    }

    public void setHardWare(String hardWare) {
        HardWare = hardWare;
    }

    public String getPIN() {
        return PIN;
    }

    public void setPIN(String PIN) {
        this.PIN = PIN;
    }
}
