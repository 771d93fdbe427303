/*
 * Preference screen where the user picks an OpenPGP provider app, a key from that provider and an
 * encryption address. onCreate loads the screen from XML, gives the key preference the currently
 * chosen provider and keeps it in step when the provider changes; results of activities the key
 * preference starts come back to it through onActivityResult. The back key only shows a hint, so
 * the screen is left through the action bar's home entry, which reports RESULT_OK.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf.BuildConfig;

import org.openintents.openpgp.util.OpenPgpAppPreference;
import org.openintents.openpgp.util.OpenPgpKeyPreference;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

import timber.log.Timber;

public class SecuritySettingsActivity extends PreferenceActivity {

    // To recognize a connection back from re-wrapped android-security-intents ..
    public static final int REQUEST_CODE_CLEARTEXT_SIGN = 9910;
    /**
     * The request codes run consecutively from 9910 to 9918, one per OpenPGP operation, so each
     * result can be told apart.
     */
    public static final int REQUEST_CODE_ENCRYPT = 9911;
    public static final int REQUEST_CODE_SIGN_AND_ENCRYPT = 9912;
    public static final int REQUEST_CODE_DECRYPT_AND_VERIFY = 9913;
    public static final int REQUEST_CODE_GET_KEY = 9914;
    public static final int REQUEST_CODE_GET_KEY_IDS = 9915;
    public static final int REQUEST_CODE_DETACHED_SIGN = 9916;
    public static final int REQUEST_CODE_DECRYPT_AND_VERIFY_DETACHED = 9917;
    public static final int REQUEST_CODE_BACKUP = 9918;
    private static final String TAG = SecuritySettingsActivity.class.getSimpleName();
    private OpenPgpKeyPreference mKey = null;
    private OpenPgpAppPreference mProvider = null;
    private Preference mEncryptionAddress = null;
    private OpenPgpServiceConnection mServiceConnection;
    private long mSignKeyId;
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // %%%%%%%%%%%%%%%%%%%%%%%%%% Activity-Title manipulated .. below the standard tanslated title we get our developer-version ..
        ActionBar bar = getActionBar();
        try {
            // The subtitle shows the version name, with " : debug" appended in debug
            // builds.
            bar.setSubtitle(BuildConfig.VERSION_NAME + (BuildConfig.DEBUG ? " : debug" : ""));

            // ...load the given resource ...means to load our content ..
            addPreferencesFromResource(R.xml.pref_security_settings);

            mProvider = (OpenPgpAppPreference) findPreference(getString(R.string.open_pgp_provider_list));
            mKey = (OpenPgpKeyPreference) findPreference(getString(R.string.private_key_id));
            mEncryptionAddress = findPreference(getString(R.string.private_key_address_ID));
            // Seeds the key preference with the provider already saved; the listener below does
            // the same for later changes.
            mKey.setOpenPgpProvider(mProvider.getValue());

            mProvider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mKey.setOpenPgpProvider((String) newValue);
                    return true;
                }
            });

            mEncryptionAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Shows the new address text as the summary; returning true lets the change be
                    // stored.
                    updatePreferences(preference, newValue);
                    return true;
                }
            });
        } catch (Exception x) {
            // Any failure above, such as a missing preference, a wrong preference type or no
            // action bar, ends setup with this toast; fields assigned before the failure keep
            // their values and the rest stay null.
            Toast.makeText(this, "Security preferences are not valid/available!", Toast.LENGTH_LONG).show();
            Timber.e(x, ":onCreate : Error : ");
        }
    }

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% handle back to main activity  ..
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // RESULT_OK is set before leaving, and super.onBackPressed is called because the
                // override below does not close the screen.
                setResult(RESULT_OK);
                super.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% override backpress ..only the top back entry leads back to main-activity
    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never closes this screen.
        Toast.makeText(getBaseContext(), R.string.use_top_back_entry, Toast.LENGTH_LONG).show();
    }

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% pass results on to the openpgp-key preference
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The key preference handles results of the requests it started; any other result is
        // ignored.
        if (mKey.handleOnActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% show the text of an edit-preference as its summary
    private void updatePreferences(Preference p, Object newValue) {
        if (p instanceof EditTextPreference) {
            // Preferences that are not text fields keep their summary. The stored text still holds
            // the old value while the change listener runs, so the new one is shown.
            p.setSummary((String) newValue);
        }
    }
}
