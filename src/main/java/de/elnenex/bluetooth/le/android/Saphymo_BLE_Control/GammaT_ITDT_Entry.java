/*
 * Serializable record tying an ITid to an upfDTid and to a map from flag-bit keys to words; the
 * constructor stores the given map by reference, so later changes to it show through.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import java.io.Serializable;
import java.util.HashMap;

//helper-class for the GammaT-Mapping Table ..
//entry ITid points to a HashMap ..
//wher the entry-keys are the flagbits (in decimal coded) and the values the spoken words


public class GammaT_ITDT_Entry implements Serializable {
    public String ITid;
    public String upfDTid;
    public HashMap<String, String> bits;

    public GammaT_ITDT_Entry(String ITid, String upfDTid, HashMap<String, String> bits) {
        this.ITid = ITid;
        this.upfDTid = upfDTid;
        this.bits = bits;
    }
}
