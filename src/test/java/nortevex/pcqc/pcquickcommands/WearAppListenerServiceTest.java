/*
 * Robolectric tests that reuse the WatchExample helpers against one FTP server shared by the
 * class. They check where a command lands: the signed-up user's folder, "default" when nobody
 * signed up, and the user's folder even for a service that never saw the watch connect. A wrong
 * path, an unknown command or a lost network should send nothing.
 */
package nortevex.pcqc.pcquickcommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearAppListenerServiceTest {

    /**
     * Started once before all tests and stopped after the last one, so every test uploads to the
     * same server.
     */
    static FtpServer ftp;

    @BeforeClass
    public static void startFtpServer() throws Exception {
        ftp = WatchExample.startFtpServer();
    }

    @AfterClass
    public static void stopFtpServer() {
        ftp.stop();
    }

    /** Robolectric's other network, Wi-Fi, is disconnected already. */
    static void disconnectMobile(Context context) {
        // The only connected network is the one returned here, so marking it disconnected leaves
        // the service offline.
        NetworkInfo mobile = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void eachCommandReachesTheSignedUpUsersFolder() throws Exception {
        WearAppListenerService service = WatchExample.startService("alice");
        for (String command : new String[] {"SHUTDOWN", "RESTART", "LOCK", "SLEEP", "LOGOFF"}) {
            // For "LOCK", sendCommand returns "target/ftp/PCQuickCommands/alice/command.txt:
            // LOCK".
            assertEquals("target/ftp/PCQuickCommands/alice/command.txt: " + command,
                    WatchExample.sendCommand(service, "alice", command));
        }
    }

    @Test
    public void withNobodySignedUpTheCommandGoesToTheDefaultFolder() throws Exception {
        assertEquals("target/ftp/PCQuickCommands/default/command.txt: SLEEP",
                WatchExample.sendCommand(WatchExample.startService(null), "default", "SLEEP"));
    }

    @Test
    public void aRecreatedServiceSendsToTheUserBeforeThePeerConnects() throws Exception {
        // Called only to store "alice" and set the server; the returned service is dropped.
        WatchExample.startService("alice");
        // This second service never gets onPeerConnected, so the username must be read without
        // that callback.
        WearAppListenerService service = Robolectric.buildService(WearAppListenerService.class).create().get();
        assertEquals("target/ftp/PCQuickCommands/alice/command.txt: LOCK",
                WatchExample.sendCommand(service, "alice", "LOCK"));
    }

    @Test
    public void anotherPathAnUnknownCommandOrNoNetworkSendNothing() throws Exception {
        WearAppListenerService service = WatchExample.startService("alice");
        service.onMessageReceived(WatchExample.message("/other-path", "SHUTDOWN"));
        // REBOOT is not among the five commands accepted above.
        service.onMessageReceived(WatchExample.message("/pcqc-command", "REBOOT"));
        disconnectMobile(service);
        service.onMessageReceived(WatchExample.message("/pcqc-command", "SHUTDOWN"));
        assertFalse(new File(service.getFilesDir(), "command.txt").exists());
    }
}
