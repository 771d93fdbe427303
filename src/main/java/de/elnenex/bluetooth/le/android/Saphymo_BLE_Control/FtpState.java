/*
 * Plain mutable holder for the state of one FTP session: whether a network is available, the
 * connection is open, login succeeded and setup finished, which client is in use, and how many
 * files remain. It checks nothing itself; callers set each field through its setter and keep the
 * flags consistent with each other.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import it.sauronsoftware.ftp4j.FTPClient;

public class FtpState {
    private boolean FtpConnected = false;
    private boolean FtpAuthorized = false;
    private boolean FtpNetworkAvailable = false;
    private FTPClient FtpActiveClient = null;
    private boolean FtpInitialized = false;
    /**
     * Starts at zero; any int is stored as given.
     */
    private int filesLeft = 0;

    public boolean isFtpConnected() {
        return FtpConnected;
    }

    public void setFtpConnected(boolean ftpConnected) {
        FtpConnected = ftpConnected;
    }

    public boolean isFtpAuthorized() {
        return FtpAuthorized;
    }

    public void setFtpAuthorized(boolean ftpAuthorized) {
        FtpAuthorized = ftpAuthorized;
    }

    public boolean isFtpNetworkAvailable() {
        return FtpNetworkAvailable;
    }

    public void setFtpNetworkAvailable(boolean ftpNetworkAvailable) {
        FtpNetworkAvailable = ftpNetworkAvailable;
    }

    public FTPClient getFtpActiveClient() {
        return FtpActiveClient;
    }

    public void setFtpActiveClient(FTPClient ftpActiveClient) {
        FtpActiveClient = ftpActiveClient;
    }

    public boolean isFtpInitialized() {
        return FtpInitialized;
    }

    public void setFtpInitialized(boolean ftpInitialized) {
        FtpInitialized = ftpInitialized;
    }

    public int getFilesLeft() {
        return filesLeft;
    }

    public void setFilesLeft(int filesLeft) {
        this.filesLeft = filesLeft;
    }
}
