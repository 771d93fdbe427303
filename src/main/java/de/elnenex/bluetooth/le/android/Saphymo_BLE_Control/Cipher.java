/*
 * Scrambles short secrets such as PINs by XOR-ing them with a device-derived key and
 * Base64-encoding the result. The constructor builds that key once from the device ID, build
 * values and constants. encrypt wraps the text between a timestamp, the model and the ID. decrypt
 * reverses this and accepts the result only when that frame matches, so output is readable only
 * where the ID and build values are unchanged.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import timber.log.Timber;

public class Cipher {
    private static final String
                    KEY="KEY_PLACEHOLDER_1",
                    KEY2="KEY_PLACEHOLDER_2",
                    PADDING="                                                                ",
                    TIME="ss.SSS",
                    KEY_MIX=android.os.Build.MANUFACTURER + KEY + android.os.Build.MODEL + KEY2;

    /**
     * Number of characters decrypt returns, on success and on failure alike.
     */
    private int length=4;
    private String obfuscated = null;
    private String ID = null;

    public Cipher(int length,Context context){
        this.length=length;
        ID=getDeviceId(context);
        // Appending PADDING guarantees at least PADDING.length() characters, so the substring
        // cannot throw even when ID is empty.
        obfuscated = (ID + KEY_MIX + PADDING).substring(0,PADDING.length());
        if(BuildConfig.DEBUG) Timber.d(":###Cipher### Created Cipher");
    }

    /**
     * Builds the plaintext as timestamp + MODEL + text + ID, space-filled and cut to
     * PADDING.length(), then XORs and Base64-encodes it. If anything throws, the unencrypted text
     * is returned.
     */
    public String encrypt(String text){
        String ret = (new SimpleDateFormat(TIME).format(new Date()) +
                        android.os.Build.MODEL +
                        text +
                        ID + PADDING).substring(0,PADDING.length());
        try {
            ret =  new String(org.apache.commons.codec.binary.Base64.encodeBase64(xor(ret.getBytes())),"UTF-8");
        } catch (Exception x) {
            Timber.e(x,":###Cipher### Error while encrypting Keyring content!");
            return text;
        }
        return ret;
    }
    /**
     * Null input, input shorter than PADDING, an encoding error or a frame mismatch all yield
     * length spaces. Base64 of PADDING.length() bytes is never shorter than PADDING, so output of
     * encrypt passes the length check.
     */
    public String decrypt(String hash){
        String ret = PADDING.substring(0,length);
        if(hash!=null){
            if(hash.length() >= PADDING.length()){
                try {
                    byte[] b =  org.apache.commons.codec.binary.Base64.decodeBase64(hash.getBytes());
                    ret = new String(xor(b),"UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    Timber.e(ex,":###Cipher### Error while decrypting Keyring content : %s",hash);
                    return ret;
                }
                // The "ss.SSS" output, such as "07.123", has the same six characters as the
                // pattern, so this strips the timestamp.
                ret = ret.substring(TIME.length());
                // For example, "Pixel1234<ID>   " with length 4 yields "1234".
                if(ret.startsWith(android.os.Build.MODEL) && ret.trim().endsWith(ID))
                    ret = ret.substring(android.os.Build.MODEL.length(),android.os.Build.MODEL.length()+length);
                else
                    ret = PADDING.substring(0,length);
            }
        }
        return ret;
    }

    /**
     * Replaces each value in place with its encrypted, trimmed form. Values that are empty after
     * trimming keep their original string. Returns true for an empty map or when no exception
     * occurs.
     */
    public boolean cipherDevices(HashMap<String,String> keys){
        boolean result = false;
        if(keys.isEmpty()) return true;
        try {
            Iterator<String> iter = keys.keySet().iterator();
            while(iter.hasNext()){
                String address = iter.next();
                // Overwriting the value of an existing key through put is not a structural change,
                // so this loop's iterator stays valid.
                String key = keys.get(address).trim();
                if(key!=null && !key.isEmpty()){
                    key = this.encrypt(key);
                    keys.put(address, key);
                }
            }
            result=true;
        } catch (Exception x){Timber.e(x,":###Cipher### Error while decrypting Keyring content : ");}
        return result;
    }

    // XORs the input with the obfuscated key, repeating the key as needed
    private byte[] xor(byte[] input) {
        byte[] output = new byte[input.length];
        byte[] secret = obfuscated.getBytes();
        int spos = 0;
        for (int pos = 0; pos < input.length; ++pos) {
            output[pos] = (byte) (input[pos] ^ secret[spos]);
            spos += 1;
            if (spos >= secret.length) {
                spos = 0;
            }
        }
        return output;
    }

    /**
     * Returns "" without READ_PHONE_STATE. Otherwise it returns the telephony device ID, falling
     * back to Build.SERIAL when that ID is null.
     */
    public String getDeviceId(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=    PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        final TelephonyManager tm = (TelephonyManager)   context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial;
        tmDevice = tm.getDeviceId();
        if(tmDevice!=null) return tmDevice;
        tmSerial = android.os.Build.SERIAL;
        return tmSerial;
    }


}
