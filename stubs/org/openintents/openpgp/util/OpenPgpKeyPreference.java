/*
 * Stand-in for the OpenPGP API library's key chooser. The OpenPGP provider is
 * another app, so no key request is ever sent and no result is ever handled;
 * the preference keeps the chosen provider's package name.
 */
package org.openintents.openpgp.util;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class OpenPgpKeyPreference extends Preference {

    private String mOpenPgpProvider;

    public OpenPgpKeyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOpenPgpProvider(String packageName) {
        mOpenPgpProvider = packageName;
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
