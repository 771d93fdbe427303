/*
 * Taps the scan screen's security-settings menu entry under Robolectric. It then starts the
 * activity this opened, using the same intent, and checks what type of preference sits behind each
 * of three settings keys.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.openpgp.util.OpenPgpAppPreference;
import org.openintents.openpgp.util.OpenPgpKeyPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsActivityTest {

    @Test
    public void scanMenuOpensSecuritySettingsWithItsThreePreferences() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // A fake menu item carrying the menu's id calls the handler directly, as a tap on that
        // entry would.
        scan.onOptionsItemSelected(new RoboMenuItem(R.id.menu_security_settings));
        // The intent the handler started is reused below, so the settings screen starts exactly as
        // the menu opened it.
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(SecuritySettingsActivity.class.getName(), intent.getComponent().getClassName());

        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class, intent).setup().get();
        // Preferences are looked up by keys read from string resources, so the settings XML must
        // use those same strings.
        assertTrue(settings.findPreference(settings.getString(R.string.open_pgp_provider_list)) instanceof OpenPgpAppPreference);
        assertTrue(settings.findPreference(settings.getString(R.string.private_key_id)) instanceof OpenPgpKeyPreference);
        assertTrue(settings.findPreference(settings.getString(R.string.private_key_address_ID)) instanceof EditTextPreference);
    }
}
