/*
 * Receives command words from a paired wearable, writes the matching word to a local command.txt
 * and uploads that file over FTP into a per-user folder on a server. The per-user folder name
 * comes from the "signupdetails" preferences and is loaded in onCreate and again whenever a peer
 * connects; the upload thread reads it from the shared field. For each recognised message,
 * onMessageReceived first checks connectivity, then calls CreateCommandFile, which rewrites the
 * file synchronously, and only then SendCommand, which reads that same file on a background
 * thread.
 */
package nortevex.pcqc.pcquickcommands;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class WearAppListenerService extends WearableListenerService {

    /**
     * Only messages sent on this path are acted on; any other path is ignored.
     */
    private static final String APP_WEAR_PATH = "/pcqc-command";
    SharedPreferences settings;
    /**
     * Becomes the remote folder name under /PCQuickCommands, falling back to "default" when the
     * preference is absent.
     */
    private String pcqcusername = "";
    static String server = "ftp.server.example";
    static String username = "YOUR_FTP_USERNAME";
    static String password = "YOUR_FTP_PASSWORD";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("PCQCWearAppService", "Service created");
        settings = getSharedPreferences("signupdetails", MODE_PRIVATE);
        pcqcusername = settings.getString("username", "default");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        if (messageEvent.getPath().equals(APP_WEAR_PATH)) {
            // The payload bytes are decoded with the platform default charset before being
            // compared with the command words.
            String command = new String(messageEvent.getData());
            boolean hasConnection = checkNetworkState(getApplicationContext());
            if (hasConnection) {
                Log.i("PCQCWearAppService", "Sending command");
                // Each of the five branches runs the same steps with a different word, and any
                // other word is dropped without a log, so a new command needs its own branch here.
                if (command.equals("SHUTDOWN")) {
                    File commandfile = new File(getFilesDir(), "command.txt");
                    String commandtosend = "SHUTDOWN";
                    CreateCommandFile(commandtosend);
                    SendCommand(commandfile);
                } else if (command.equals("RESTART")) {
                    File commandfile = new File(getFilesDir(), "command.txt");
                    String commandtosend = "RESTART";
                    CreateCommandFile(commandtosend);
                    SendCommand(commandfile);
                } else if (command.equals("LOCK")) {
                    File commandfile = new File(getFilesDir(), "command.txt");
                    String commandtosend = "LOCK";
                    CreateCommandFile(commandtosend);
                    SendCommand(commandfile);
                } else if (command.equals("SLEEP")) {
                    File commandfile = new File(getFilesDir(), "command.txt");
                    String commandtosend = "SLEEP";
                    CreateCommandFile(commandtosend);
                    SendCommand(commandfile);
                } else if (command.equals("LOGOFF")) {
                    File commandfile = new File(getFilesDir(), "command.txt");
                    String commandtosend = "LOGOFF";
                    CreateCommandFile(commandtosend);
                    SendCommand(commandfile);
                }
            }
        }

    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        Log.i("PCQCWearAppService", "Connected");
        settings = getSharedPreferences("signupdetails", MODE_PRIVATE);
        pcqcusername = settings.getString("username", "default");

    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);

        Log.i("PCQCWearAppService", "Disconnected");
    }

    /**
     * Deletes and recreates command.txt so it holds only the new word, e.g. "LOCK" leaves exactly
     * four bytes. IOExceptions are only printed, and the caller moves on to SendCommand
     * regardless.
     */
    public void CreateCommandFile(String commandtosend) {
        FileOutputStream fos;
        File commandfile = new File(getFilesDir(), "command.txt");
        if (commandfile.exists()) {
            try {
                commandfile.delete();
                commandfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                commandfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {

            fos = new FileOutputStream(commandfile);

            fos.write(commandtosend.getBytes());
            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void SendCommand(File commandfile) {
        // The upload runs on its own thread so the caller returns at once; the file is opened only
        // when the thread runs.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    FTPClient ftpClient = new FTPClient();
                    ftpClient.connect(InetAddress.getByName(server));
                    ftpClient.login(username, password);
                    ftpClient.changeWorkingDirectory("/PCQuickCommands");
                    // This is a relative change, so the user's folder is looked up below
                    // /PCQuickCommands.
                    ftpClient.changeWorkingDirectory(pcqcusername);
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(commandfile));
                    // Passive mode is set before any data transfer, so the client opens the data
                    // connections to the server.
                    ftpClient.enterLocalPassiveMode();
                    // Any earlier command.txt on the server is removed before the new one is
                    // stored.
                    ftpClient.deleteFile("command.txt");
                    boolean stored = ftpClient.storeFile("command.txt", buffIn);
                    buffIn.close();
                    ftpClient.logout();
                    ftpClient.disconnect();
                    // Success is only logged; a failed store or an IOException produces no result
                    // for the caller.
                    if (stored) Log.i("PCQCWearAppService", "Command sent");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        };

        thread.start();
    }

    /**
     * Returns true as soon as any network reports CONNECTED and false when none does, including
     * when the list is empty.
     */
    public static boolean checkNetworkState(Context context) {
        boolean haveConnection = false;
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = conMgr.getAllNetworkInfo();
        for (NetworkInfo ni : allNetworkInfo) {
            if (ni.getState() == NetworkInfo.State.CONNECTED) {
                haveConnection = true;
                break;
            }
        }
        return haveConnection;

    }

}
