/*
 * Stand-in for the OpenPGP API library's provider chooser. The OpenPGP provider
 * is another app; here the preference is a plain list of the provider package
 * names that its XML entry gives.
 */
package org.openintents.openpgp.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class OpenPgpAppPreference extends ListPreference {

    public OpenPgpAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
