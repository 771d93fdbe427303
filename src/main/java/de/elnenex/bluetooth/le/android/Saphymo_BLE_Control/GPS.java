/*
 * Holds a position as whole degrees, minutes and seconds plus a hemisphere flag per axis, and
 * renders it as decimal degrees or degree-minute-second text. Three constructors fill the
 * components: from signed second counts, from signed decimal degrees cut to whole seconds, or from
 * the components directly. The static string helpers serve the fixed-width text of ToString.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import java.util.Date;

public class GPS {
    public double Lat = 0;              //latitude  as sexagesimal
    public double Lng = 0;              //longitude as sexagesimal
    public int Lat1 = 0, Lat2 = 0;      //latiude components
    public double Lat3 = 0;             //latiude components
    public boolean LatN = true;         //true means: latitude is nord
    public int Lng1 = 0, Lng2 = 0;      //longitude components
    public double Lng3 = 0;             //longitude components
    public boolean LngE = true;         //true means: longitude is east
    public String LatS = "";
    public String LngS = "";
    public double h = 0;                //height in meter
    public Date time;                   //timestamp of this entry
    public boolean valid = true;        //valid =false: this is an empty struct


    //constructor .. initializing with seconds
    public GPS(int pLatSec, int pLngSec) {
        // Lat and Lng keep the absolute second count. Example: 174821 gives 174821/3600 = 48
        // degrees, 174821/60 % 60 = 33 minutes and 174821 % 60 = 41 seconds.
        this.Lat = pLatSec;
        this.Lng = pLngSec;
        // Zero sets the flag false, so it prints as S or W.
        this.LatN = (this.Lat > 0);
        if (this.Lat < 0) this.Lat = -this.Lat;
        this.LngE = (this.Lng > 0);
        if (this.Lng < 0) this.Lng = -this.Lng;
        this.Lat1 = (int) ((this.Lat) / 60 / 60);
        this.Lat2 = (int) ((this.Lat) / 60 % 60);
        this.Lat3 = (this.Lat % 60) % 60;
        this.Lng1 = (int) ((this.Lng) / 60 / 60);
        this.Lng2 = (int) ((this.Lng) / 60 % 60);
        this.Lng3 = (this.Lng % 60) % 60;
    }


    //constructor
    public GPS(int lat1, int lat2, double lat3, boolean isNord, int lng1, int lng2, double lng3, boolean isEast) {
        this.Lat1 = lat1;
        this.Lat2 = lat2;
        this.Lat3 = lat3;
        this.Lng1 = lng1;
        this.Lng2 = lng2;
        this.Lng3 = lng3;
        this.LatN = isNord;
        this.LngE = isEast;
        // Here Lat and Lng receive signed decimal degrees computed from the components.
        this.Lat = asDoubleLat();
        this.Lng = asDoubleLng();
    }

    //constructor .. initializing with floating point numbers
    public GPS(double pLatDeg, double pLngDeg) {

        // The cast drops fractions of a second: 48.56149 * 3600 = 174821.36 becomes 174821, and
        // the steps below match the seconds constructor.
        Lat = (int) ((pLatDeg) * 60 * 60);
        Lng = (int) ((pLngDeg) * 60 * 60);
        LatN = (Lat > 0);
        if (Lat < 0) Lat = -Lat;
        LngE = (Lng > 0);
        if (Lng < 0) Lng = -Lng;
        Lat1 = (int) ((Lat) / 60 / 60);
        Lat2 = (int) ((Lat) / 60 % 60);
        Lat3 = (Lat % 60) % 60;
        Lng1 = (int) ((Lng) / 60 / 60);
        Lng2 = (int) ((Lng) / 60 % 60);
        Lng3 = (Lng % 60) % 60;
    }

    //return double value for latitude
    public double asDoubleLat() {
        // Example: 48°33'41" with LatN false gives -(48 + 0.55 + 0.011389) = -48.561389.
        return (Lat1 + (Lat2 / 60.0) + (Lat3 / 60 / 60)) * (LatN ? 1 : -1);
    }

    //return double value for longitude
    public double asDoubleLng() {
        return (Lng1 + (Lng2 / 60.0) + (Lng3 / 60 / 60)) * (LngE ? 1 : -1);
    }

    //return the full GPS location string
    //this routine produces something like this: 48°33'41.35"N 11°11'3.58"E
    public String asString() {
        return asStringLat() + " " + asStringLng();
    }

    //return string value for latitude
    //this routine produces something like this: 48°33'41.35"N
    public String asStringLat() {
        return Lat1 + "\u00B0" + Lat2 + "'" + Lat3 + "\"" + (LatN ? "N" : "S");
    }

    //return string value for longitude
    //this routine produces something like this: 11°11'3.58"E
    public String asStringLng() {
        return Lng1 + "\u00B0" + Lng2 + "'" + Lng3 + "\"" + (LngE ? "E" : "W");
    }

    //converts the content of this class into a single string reperesentation.
    public String ToString() {
        // Latitude parts print as they are, while longitude degrees, minutes, seconds and the
        // height are cut to their last 3, 2, 4 and 4 characters, so 120 degrees shows whole; %.1f
        // uses the default locale's decimal separator.
        return Lat1 + "\u00B0 " + Lat2 + "' " + Lat3 + "\"  " + (LatN ? "N " : "S ") +
                StringGetRight(String.format("%d", Lng1), 3) + "\u00B0 " +
                StringGetRight(String.format("%d", Lng2), 2) + "' " +
                StringGetRight(String.format("%.1f", Lng3), 4) + "\" " + (LngE ? "E " : "W ") +
                StringGetRight(String.format("%d", (int) h), 4) + "m";
    }


    //helper function ..replace text inside a string
    public static String StringReplace(String source, String from, String to) {
        String s = source;
        // from is looked up ignoring case, in a lowercase copy kept in step with s, so the text
        // outside the inserted replacements keeps its case.
        String lower = s.toLowerCase();
        String fromLower = from.toLowerCase();

        int curp = 0;
        int p = 0;
        int fromLen = from.length();
        int toLen = to.length();

        while ((p = lower.indexOf(fromLower, curp)) != -1) {
            s = s.substring(0, p) + to + s.substring(p + fromLen);
            lower = lower.substring(0, p) + to.toLowerCase() + lower.substring(p + fromLen);
            // Resuming after the inserted text keeps a to that contains from from being replaced
            // again: replacing "a" with "aa" in "ab" gives "aab" and stops.
            curp = p + toLen;
        }
        return s;
    }


    //helper function
    public static String StringGetLeft(String source, int len) {
        String res;
        // Keeps the first len characters; shorter input comes back unchanged.
        if (source.length() > len)
            res = source.substring(0, len);
        else
            res = source;
        return res;
    }

    //helper function
    public static String StringGetRight(String source, int len) {
        String res;
        // Keeps the last len characters, e.g. ("12345", 4) gives "2345"; shorter input comes back
        // unchanged.
        if (source.length() > len)
            res = source.substring(source.length() - len);
        else
            res = source;
        return res;
    }


}
