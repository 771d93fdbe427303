/*
 * Checks that longitude 120.25 prints as 120 degrees 15 minutes, since 0.25 × 60 = 15.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GPSTest {

    @Test
    public void longitudeOfThreeDigitsKeepsItsDegrees() {
        assertTrue(new GPS(48.5, 120.25).ToString().contains("N 120\u00B0 15' "));
    }
}
