/*
 * Robolectric tests run an Apache FtpServer on a free local port and point the app's storage,
 * server and login settings at temporary folders. They then drive FtpService through
 * DeviceControlActivity's menu and broadcasts. The checks cover direct sends that upload the
 * waiting .upf files and remove the local copies, a wrong password that keeps the files and shows
 * the error icon, and a broadcast send of one named file. They also check that an empty meter
 * folder deleted before the send does not stop the other uploads. After each test, stop destroys
 * the shared FtpService and shuts the server down. Two further tests check that the service's
 * worker thread ends and that FtpRunnerX starts.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpServiceTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    FtpServer server;
    File upload;
    File meterFolder;
    Menu menu;

    /** A local FTP server with user "meter"/"secret"; the app started with its menu, then two data files written in the meter's log folder (a second meter's folder stays empty). */
    DeviceControlActivity startWithServer(String password) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port. The socket is closed again so the FTP server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File home = folders.newFolder("server");
        // The tests expect the uploads of this AlphaE meter in AE/data under the user's home, so
        // the folder is made beforehand.
        upload = new File(home, "AE/data");
        upload.mkdirs();
        BaseUser user = new BaseUser();
        user.setName("meter");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // Without write permission the server would refuse stored files.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();

        File storage = folders.newFolder("storage");
        meterFolder = new File(storage, "SaphymoBLE/AlphaE-1234");
        meterFolder.mkdirs();
        new File(storage, "SaphymoBLE/GT-XL2-0042").mkdirs();
        // The server setting is host and port joined by a colon.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefStoragename", storage.getPath())
                .putString("prefServername", "127.0.0.1:" + port)
                .putString("prefUsername", "meter")
                .putString("prefUserpassword", password).commit();
        DeviceControlActivity activity = DeviceControlActivityTest.start("AlphaE-1234");
        menu = DeviceControlActivityTest.menu(activity);
        // The files are written after start-up, so they sit waiting until a send is requested.
        Files.write(new File(meterFolder, "a.upf").toPath(), "<MI SN='1' />".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(meterFolder, "b.upf").toPath(), "<MI SN='2' />".getBytes(StandardCharsets.UTF_8));
        return activity;
    }

    int icon() {
        // Identifies the menu icon by the resource it was created from.
        return shadowOf(menu.findItem(R.id.menu_ftp_direct).getIcon()).getCreatedFromResId();
    }

    @After
    public void stop() {
        // Destroying the shared service ends its worker thread. Clearing the field makes the next
        // test start with a fresh service.
        if (DeviceControlActivityTest.ftp != null) DeviceControlActivityTest.ftp.onDestroy();
        DeviceControlActivityTest.ftp = null;
        if (server != null) server.stop();
    }

    @Test
    public void directSendUploadsTheWaitingFilesToTheServer() throws Exception {
        DeviceControlActivity activity = startWithServer("secret");
        shadowOf(activity).clickMenuItem(R.id.menu_ftp_direct);
        // A direct send is done when both files are on the server and no .upf file is left
        // locally.
        DeviceControlActivityTest.await(() -> upload.list().length == 2 && meterFolder.list((dir, name) -> name.endsWith(".upf")).length == 0);
        assertArrayEquals("<MI SN='1' />".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(upload, "a.upf").toPath()));
        assertArrayEquals("<MI SN='2' />".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(upload, "b.upf").toPath()));
        // After 4 s of looper time the icon is expected to be back on the transfer icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.mipmap.ic_ftp_transfer, icon());
    }

    @Test
    public void wrongPasswordUploadsNothingAndReportsTheError() throws Exception {
        DeviceControlActivity activity = startWithServer("wrong");
        shadowOf(activity).clickMenuItem(R.id.menu_ftp_direct);
        // A failed login is reported by the FTP-services-not-discovered broadcast.
        DeviceControlActivityTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch(FtpService.ACTION_FTP_SERVICES_NOT_DISCOVERED::equals));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // On failure nothing is uploaded, and both local files are kept.
        assertEquals(0, upload.list().length);
        assertEquals(2, meterFolder.list((dir, name) -> name.endsWith(".upf")).length);
        assertEquals(R.mipmap.ic_ftp_error, icon());
    }

    @Test
    public void dataSendBroadcastUploadsTheNamedFile() throws Exception {
        DeviceControlActivity activity = startWithServer("secret");
        shadowOf(activity).clickMenuItem(R.id.menu_ftp_direct);
        // First completes the direct send of the two waiting files.
        DeviceControlActivityTest.await(() -> upload.list().length == 2);
        File other = folders.newFolder("other");
        Files.write(new File(other, "c.upf").toPath(), "<MI SN='3' />".getBytes(StandardCharsets.UTF_8));
        // The broadcast names a folder and a file. That file is uploaded and then removed from its
        // folder.
        activity.sendBroadcast(new Intent(FtpService.ACTION_FTP_DATA_SEND)
                .putExtra(FtpService.FILEPATH, other.getPath()).putExtra(FtpService.FILENAME, "c.upf"));
        DeviceControlActivityTest.await(() -> new File(upload, "c.upf").exists() && other.list().length == 0);
        assertArrayEquals("<MI SN='3' />".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(upload, "c.upf").toPath()));
    }

    @Test
    public void removedMeterFolderDoesNotStopTheOthersUpload() throws Exception {
        DeviceControlActivity activity = startWithServer("secret");
        // The empty GammaTracer folder disappears before the send, and the AlphaE files must still
        // arrive.
        assertTrue(new File(meterFolder.getParentFile(), "GT-XL2-0042").delete());
        shadowOf(activity).clickMenuItem(R.id.menu_ftp_direct);
        DeviceControlActivityTest.await(() -> upload.list().length == 2);
    }

    @Test
    public void destroyedServiceEndsItsWorkerThread() throws Exception {
        // A thread snapshot taken before setup lets the test find the thread the new service
        // starts.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        FtpService service = Robolectric.setupService(FtpService.class);
        // Picks the new thread whose class is named OperatorThread; get() fails the test if none
        // started.
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("OperatorThread")).findFirst().get();
        service.onDestroy();
        // Waits at most 5 s for the thread to end.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void runnerStartsWhenTheNetworkIsUp() {
        // FtpRunnerX is a single shared instance per context. Its parameters come from the default
        // preferences, and under Robolectric start is expected to report success.
        FtpRunnerX runner = FtpRunnerX.getInstance(RuntimeEnvironment.getApplication());
        runner.setFtpParameters(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        assertTrue(runner.start());
    }
}
