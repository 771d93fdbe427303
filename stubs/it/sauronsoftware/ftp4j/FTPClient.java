/*
 * Stand-in for the ftp4j FTP client library, which no registry serves.
 * Only the members that the app calls are here; each one speaks real FTP
 * by handing on to Apache commons-net's FTPClient.
 * A host given as "name:port" connects to that port, else to port 21.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private boolean authenticated = false;

    public String[] connect(String host) throws IOException {
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            return connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        }
        return connect(host, 21);
    }

    public synchronized String[] connect(String host, int port) throws IOException {
        if (client.isConnected()) {
            throw new IllegalStateException("Client already connected to " + client.getRemoteAddress());
        }
        client.setConnectTimeout(10000);
        client.connect(host, port);
        // A refused connection gives an IOException here, where ftp4j throws its FTPException;
        // login, directory and upload failures below do the same.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException("FTP server refused connection: " + reply);
        }
        return client.getReplyStrings();
    }

    public synchronized void login(String username, String password) throws IOException {
        authenticated = false;
        if (!client.login(username, password)) {
            throw new IOException("FTP login failed: " + client.getReplyString());
        }
        // Every transfer after login is forced to binary, unlike ftp4j, which by default picks
        // text or binary per file.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        client.enterLocalPassiveMode();
        authenticated = true;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public boolean isAuthenticated() {
        return client.isConnected() && authenticated;
    }

    public synchronized void disconnect(boolean sendQuitCommand) throws IOException {
        authenticated = false;
        try {
            if (sendQuitCommand && client.isConnected()) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }

    public synchronized void changeDirectory(String path) throws IOException {
        if (!client.changeWorkingDirectory(path)) {
            throw new IOException("FTP CWD failed: " + client.getReplyString());
        }
    }

    public synchronized String currentDirectory() throws IOException {
        String dir = client.printWorkingDirectory();
        if (dir == null) {
            throw new IOException("FTP PWD failed: " + client.getReplyString());
        }
        return dir;
    }

    public synchronized void upload(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            if (!client.storeFile(file.getName(), in)) {
                throw new IOException("FTP upload failed: " + client.getReplyString());
            }
        }
    }
}
