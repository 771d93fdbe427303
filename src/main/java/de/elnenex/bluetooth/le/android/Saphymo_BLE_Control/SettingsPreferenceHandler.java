/*
 * Reads string values from the app-private preference file BLE_Device_prefs and writes them
 * through one editor created in the constructor.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.content.Context;
import android.content.SharedPreferences;

//this class is the file-io-handler, we use to save and load data to/from our local SharedPreferences
public class SettingsPreferenceHandler {
    private SharedPreferences.Editor localeditor;
    private SharedPreferences preferences;


    //constructor .. uses the private shared preference file "BLE_Device_prefs"
    public SettingsPreferenceHandler(Context context) // constructor Class with parameter Context which is applications context.
    {
        this.preferences = context.getSharedPreferences("BLE_Device_prefs", Context.MODE_PRIVATE); //here we . get our saved preferences (and save them when we like to later when we have an editor)
        // The same editor serves savePreferences and is handed out by getEditor, so edits made
        // through either share one pending batch.
        this.localeditor = preferences.edit();
    }

    //save data to our local preferences
    private void savePreferences(String key, String value) {
        this.localeditor.putString(key, value);
        // commit writes synchronously, returning only once the change is stored.
        this.localeditor.commit();
    }

    //get data from local preferences
    public String getPreferenceString(String KEY) {
        // A non-String value stored under the key makes getString throw ClassCastException.
        return preferences.getString(KEY, "?"); // returns the stored value of Key else returns default value "?".
    }


    public SharedPreferences.Editor getEditor() {
        return localeditor;
    }

}
