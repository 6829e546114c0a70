/*
 * Runs the watch-to-PC command path end to end inside Robolectric: an embedded Apache FTP server
 * serves target/ftp with the service's own username and password, and the listener service is
 * found from the BIND_LISTENER intent filter, created and told the watch connected. Fake message
 * events are then fed to it, and the command.txt under the FTP home is read back. The static
 * server field and any signed-up username must be in place before the service is created, and the
 * FTP server must be running before a command is sent.
 */
package nortevex.pcqc.pcquickcommands;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start (see README): plays Play services and the watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {

    /**
     * Relative, so File.toString keeps the "target/ftp/..." form that sendCommand returns and the
     * tests compare against.
     */
    static final File FTP_HOME = new File("target/ftp");
    /**
     * Its id "watch" matches the source node id of every event built by message.
     */
    static final Node WATCH = new Node() {
        public String getId() { return "watch"; }
        public String getDisplayName() { return "Watch"; }
        public boolean isNearby() { return true; }
    };

    static FtpServer startFtpServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        BaseUser user = new BaseUser();
        user.setName(WearAppListenerService.username);
        user.setPassword(WearAppListenerService.password);
        user.setHomeDirectory(FTP_HOME.getAbsolutePath());
        // Write permission lets the service's uploads be stored in the home directory.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Signs the user up (nobody when null), binds the service as Play services does, connects the watch. */
    static WearAppListenerService startService(String pcqcusername) throws Exception {
        // Set before the service is built, so the created service targets the local FTP server.
        WearAppListenerService.server = "localhost";
        Application app = RuntimeEnvironment.getApplication();
        if (pcqcusername != null) {
            // commit() writes synchronously, so the username is stored before the service's
            // onCreate runs.
            app.getSharedPreferences("signupdetails", Application.MODE_PRIVATE).edit().putString("username", pcqcusername).commit();
        }
        Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(app.getPackageName());
        // get(0) throws if no service in the manifest declares the BIND_LISTENER action.
        String name = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name;
        WearAppListenerService service = (WearAppListenerService)
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        service.onPeerConnected(WATCH);
        return service;
    }

    static MessageEvent message(String path, String data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            // Encodes with the platform default charset.
            public byte[] getData() { return data.getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    /** Sends the command and waits, 10 s at most, for the service's next log line, "Command sent". */
    static String sendCommand(WearAppListenerService service, String folder, String command) throws Exception {
        File file = new File(FTP_HOME, "PCQuickCommands/" + folder + "/command.txt");
        file.getParentFile().mkdirs();
        // Removes the previous run's file, so the read below can only see this command's upload.
        file.delete();
        service.onMessageReceived(message("/pcqc-command", command));
        // Counted after onMessageReceived returns; the loop stops at the first new log line of any
        // content, or after 100 × 100 ms = 10 s without failing, and readString then throws if no
        // file arrived.
        int logs = ShadowLog.getLogs().size();
        for (int i = 0; i < 100 && ShadowLog.getLogs().size() == logs; i++) {
            Thread.sleep(100);
        }
        return file + ": " + Files.readString(file.toPath());
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Running with -Duser=bob -Dcommands=LOCK,SLEEP signs up bob and sends two commands to
        // PCQuickCommands/bob; without them, alice and SHUTDOWN are used.
        String user = System.getProperty("user", "alice");
        FtpServer ftp = startFtpServer();
        WearAppListenerService service = startService(user);
        for (String command : System.getProperty("commands", "SHUTDOWN").split(",")) {
            System.out.println(sendCommand(service, user, command));
        }
        // Disconnects and destroys the service before stopping the FTP server it uploads to.
        service.onPeerDisconnected(WATCH);
        service.onDestroy();
        ftp.stop();
    }
}
