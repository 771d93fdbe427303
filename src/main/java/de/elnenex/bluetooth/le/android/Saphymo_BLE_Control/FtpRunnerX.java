/*
 * Keeps one shared instance that reads the FTP server name and credentials from SharedPreferences
 * once, checks for an active network and probes whether the server host answers. start runs the
 * probe on the calling thread only when a network is up, and stores its result in mFtpAvailable;
 * connect2Ftp requires that flag together with mNetworkAvailable before it connects and logs in.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.sauronsoftware.ftp4j.FTPClient;

import java.net.InetAddress;

import timber.log.Timber;

public class FtpRunnerX extends Activity implements Runnable {
    // local instance
    private static FtpRunnerX mySelf = null;
    private FTPClient mFtpClient = new FTPClient();
    private SharedPreferences prefs = null;
    private boolean stayAlive = false;
    private boolean mFtpAvailable = false;
    private boolean mNetworkAvailable = false;
    private String mServerName = "";
    private String mUserName = "";
    private String mUserPasswd = "";


    // singleton pattern, can't call me manually ..use getinstance instead to get my instance
    private FtpRunnerX() {
    }


    // instance getter, maintain a single instance due to singleton pattern
    public static FtpRunnerX getInstance(Context context) {
        if (mySelf == null) {
            // Created on the first call and reused afterwards; the private constructor leaves this
            // as the only way to get an instance. It is never started as an activity, so it takes
            // the application's context for its system services.
            mySelf = new FtpRunnerX();
            mySelf.attachBaseContext(context.getApplicationContext());
        }
        return mySelf;
    }


    //set preferences .. only accepted once
    public boolean setFtpParameters(SharedPreferences pref) {
        // ensure we have a previously NOT set preferences handler
        if (this.prefs == null) {
            this.prefs = pref;
            mServerName = prefs.getString("prefServername", "");
            mUserName = prefs.getString("prefUsername", "");
            mUserPasswd = prefs.getString("prefUserpassword", "");
            return true;
        } else {
            return false;
        }
    }

    // run the ftp-runner-class if a network is available ..
    public boolean start() {
        mNetworkAvailable = isNetworkAvailable();
        if (mNetworkAvailable) {
            stayAlive = true;
            // run executes synchronously here, so start returns only after the reachability probe,
            // which can wait up to its two-second timeout.
            run();
            return true;
        } else {
            return false;
        }
    }

    // stop the run ..
    public boolean stop() {
        stayAlive = false;
        return true;
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }


    private boolean connect2Ftp() {
        boolean ready = false;

        try {
            // Nothing is attempted unless both flags are set, and ready then stays false.
            if (mNetworkAvailable && mFtpAvailable) {
                //we have both connections ready ..
                //so start connecting to ftp ..
                mFtpClient.connect(mServerName, 21);

                //successful connect?
                if (mFtpClient.isConnected()) {

                    //can we authorize?
                    mFtpClient.login(mUserName, mUserPasswd);
                    // Ready only after both the connection on port 21 and the login succeed.
                    if (mFtpClient.isAuthenticated()) {
                        ready = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in connect or login clears mFtpAvailable, so run must find the host
            // reachable again before the next attempt; an open connection is closed.
            mFtpAvailable = false;
            Timber.d(e, ":FtpRunnerX: connect or login failed: ");
            try {
                if (mFtpClient.isConnected()) mFtpClient.disconnect(false);
            } catch (Exception x) {
                Timber.d(x);
            }
        }
        return ready;
    }


    @Override
    public void run() {
        try {
            // check if Ftpserver is available (at least it is reachable)
            if (InetAddress.getByName(prefs.getString("prefServername", "")).isReachable(2000)) {
                // Only ever sets the flag; an unreachable host or an exception leaves the earlier
                // value as it was.
                mFtpAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.d(e);
        }
    }
}
