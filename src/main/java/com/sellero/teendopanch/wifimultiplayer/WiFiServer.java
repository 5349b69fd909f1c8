/*
 * Hosts a local network game over TCP. One background thread first runs a lobby that answers game
 * scans and seats joining players, then relays game commands between the host and every joined
 * device. startServer opens the listening socket, assigns seats and starts the thread; closeServer
 * stops it from another thread through a shared flag and by closing the sockets. Commands from the
 * host, from clients and from dice rolls all go into one queue, which the thread sends to each
 * client in turn, waiting for its reply, before passing the command to the host's handler.
 */
package com.sellero.teendopanch.wifimultiplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import com.sellero.teendopanch.Player;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class WiFiServer extends Thread {

    public final static int SERVER_PORT = 43256;
    /**
     * Values for Message.what sent to the handler: the connect and disconnect messages carry text
     * in obj and the joined-client count in arg1, INCOMING_COMMAND carries the command in obj, and
     * GAME_STARTED carries nothing.
     */
    public static final int PLAYER_CONNECTED = 101, GAME_STARTED = 102, INCOMING_COMMAND = 103, PLAYER_DISCONNECTED = 104;
    /**
     * The one shared instance; closeServer sets it back to null so the next getInstance builds a
     * new thread.
     */
    private static WiFiServer wifiServer = null;
    /**
     * Sent to each joining client in its connect confirmation.
     */
    public static final int SERVER_CLIENT_VERSION = 3;
    private ServerSocket serverSocket;
    private Context context;
    private WifiManager.WifiLock wifiLock;

    /**
     * Written by closeServer on the caller's thread and polled by the server thread, so it is
     * volatile.
     */
    private volatile boolean keepConnected = false;
    private boolean isConnected = false;
    private String gameName = "game";
    private int humansCount = 2;
    private int computersCount = 0;

    /**
     * Copy-on-write lists let closeServer and sendCommand touch these from other threads while the
     * server thread loops over them.
     */
    private CopyOnWriteArrayList<SocketPlayerSet> playingClients = new CopyOnWriteArrayList<SocketPlayerSet>();
    private ArrayList<Player> humanPlayers = new ArrayList<Player>();
    private ArrayList<Player> computerPlayers = new ArrayList<Player>();
    private ArrayList<Player> assignedPlayers = new ArrayList<Player>();

    private Handler handler = null;
    private CopyOnWriteArrayList<String> sendingCommands = new CopyOnWriteArrayList<String>();
    /**
     * Holds the tail of a received command that has not yet reached its "#$" terminator, joined to
     * the next read.
     */
    private String pendingData = "";

    private WiFiServer() {  }

    public static WiFiServer getInstance() {
        if (wifiServer == null) {
            wifiServer = new WiFiServer();
        }
        return wifiServer;
    }

    /**
     * Returns false if any step throws, such as opening the port or starting a thread that has
     * already run.
     */
    public boolean startServer(Context context, String gameName, int humansCount,
                               int computersCount, Handler.Callback clientCallback) {
        try {
            this.context = context;
            this.keepConnected = true;
            this.gameName = gameName;
            this.humansCount = humansCount;
            this.computersCount = computersCount;
            this.serverSocket = new ServerSocket(SERVER_PORT);

            // The network and IP address are only logged.
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();

            final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            int ipAddress = info.getIpAddress();
            String ip = Formatter.formatIpAddress(ipAddress);

            Log.d("server on network",">> " + mWifi);
            Log.d("server ip",">> " + ip);

            decidePlayers();

            // Handler(Callback) binds to the calling thread's Looper, so callbacks run on the
            // thread that called startServer.
            this.handler = new Handler(clientCallback);
            // A Thread can be started only once, so each session needs a fresh instance from
            // getInstance after closeServer.
            this.start();

            // A full-mode Wi-Fi lock keeps the radio active while the server runs; closeServer
            // releases it.
            this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ashta_chamma");
            if(!this.wifiLock.isHeld()){
                this.wifiLock.acquire();
            }

            this.isConnected = true;
            return true;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            this.isConnected = false;
            return false;
        }
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * Closing the listening socket unblocks a pending accept, which throws into run's catch and
     * ends the thread.
     */
    public void closeServer() {
        this.keepConnected = false;
        try {
            // Closing each joined player's connection is how the players hear of the dismissal.
            for (SocketPlayerSet d : this.playingClients) {
                d.socket.close();
            }
            this.playingClients.clear();
            if(this.context != null) {
                if(this.wifiLock != null && this.wifiLock.isHeld()){
                    this.wifiLock.release();
                }
            }
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Resetting the singleton means the next getInstance creates a fresh thread.
        this.interrupt();
        WiFiServer.wifiServer = null;
    }

    /**
     * The new Handler binds to the Looper of the thread calling this, replacing the old one.
     */
    public void setClientCallback(Handler.Callback clientCallback) {
        this.handler = new Handler(clientCallback);
    }

    /**
     * Queued commands are sent only once the lobby has ended and the game loop is draining the
     * queue.
     */
    public void sendCommand(String command) {
        this.sendingCommands.add(command);
    }

    public void run() {
        // Gives this thread a Looper of its own; the handler it posts to belongs to the thread
        // that created it.
        Looper.prepare();
        try {
            // The host fills one human seat, so the lobby waits for humansCount - 1 clients; with
            // humansCount 3 it ends after two clients join.
            while (this.keepConnected && this.playingClients.size() < (this.humansCount - 1)) {
                Log.d("clientSocket", "waiting to accept");
                Socket clientSocket = this.serverSocket.accept();
                Log.d("clientSocket", "accepted >> " + clientSocket.getInetAddress().getHostName());

                InputStream inStream = clientSocket.getInputStream();
                BufferedReader readStream = new BufferedReader(new InputStreamReader(inStream));
                DataOutputStream outStream = new DataOutputStream(clientSocket.getOutputStream());

                long start = System.currentTimeMillis();
                // Spins without sleeping until data arrives, the server is closed, or five seconds
                // pass.
                while (inStream.available() == 0 && this.keepConnected && System.currentTimeMillis() - start < 5000) {  }

                if (inStream.available() > 0) {
                    Log.d("socket", "data available: " + inStream.available());
                    char[] buff = new char[1024];
                    // One read of up to 1024 chars is expected to hold the whole request.
                    int readsize = readStream.read(buff, 0, buff.length);
                    String msg = new String(buff, 0, readsize);
                    Log.d("incoming msg", ">> " + msg);

                    if (msg.equals("finding_games")) {
                        String output = "";
                        // The scan reply is "~"-separated, for example "game~myGame~3~0".
                        output += "game~" + this.gameName + "~" + this.humansCount + "~" + this.computersCount;
                        outStream.write(output.getBytes());
                        // A scan only asks for the game, so its connection ends here.
                        clientSocket.close();
                    }
                    else if (msg.equals("connect_player")) {
                        Player player = null;
                        // Takes the first human seat not yet assigned; PLAYER_1 is preassigned to
                        // the host, so with two humans the client gets PLAYER_3.
                        for (Player p : humanPlayers) {
                            if (!assignedPlayers.contains(p)) {
                                player = p;
                                assignedPlayers.add(p);
                                break;
                            }
                        }

                        String output = "";
                        output += "connect_player_confirmed~" + player + "~" + SERVER_CLIENT_VERSION;
                        outStream.write(output.getBytes());
                        playingClients.add(new SocketPlayerSet(clientSocket, player));
                        if (this.handler != null) {
                            Message clientMessage = new Message();
                            clientMessage.obj = player + " Player Connected";
                            clientMessage.arg1 = this.playingClients.size();
                            clientMessage.what = WiFiServer.PLAYER_CONNECTED;
                            this.handler.sendMessage(clientMessage);
                        }
                        // Lets the player read the confirmation before the connection check below
                        // writes again, so the two are not read as one message.
                        Thread.sleep(100);
                    }
                }
                else {
                    // Nothing came within five seconds, so this connection is not kept.
                    clientSocket.close();
                }

                // The liveness check runs after every accepted connection, scans included, and
                // drops clients that have gone away before the game starts.
                for (int i = 0; i < this.playingClients.size(); i++) {
                    SocketPlayerSet d = this.playingClients.get(i);
                    if (d.socket.isConnected()) {
                        DataOutputStream outStreamTester = new DataOutputStream(d.socket.getOutputStream());
                        try {
                            outStreamTester.write("check_connected".getBytes());
                        }
                        catch (IOException ex) {
                            // A reset connection fails the write. No answer comes, so the player
                            // is dropped below.
                            ex.printStackTrace();
                        }

                        // Any non-empty reply counts as alive.
                        boolean isConnected = false;
                        InputStream inStream2 = d.socket.getInputStream();
                        start = System.currentTimeMillis();
                        while (inStream2.available() == 0 && this.keepConnected && System.currentTimeMillis() - start < 5000) {  }
                        Thread.sleep(100);

                        if (inStream2.available() > 0) {
                            BufferedReader readStream2 = new BufferedReader(new InputStreamReader(inStream2));
                            char[] buff = new char[1024];
                            int readsize = readStream2.read(buff, 0, buff.length);
                            String msg = new String(buff, 0, readsize);

                            Log.d("confirmation", ">> " + msg);

                            if (msg.length() > 0) {
                                isConnected = true;
                            }
                        }

                        if (!isConnected) {
                            d.socket.close();
                            // Stepping i back keeps the next client, now shifted into slot i, from
                            // being skipped; freeing the seat lets a later joiner take it.
                            this.playingClients.remove(i);
                            this.assignedPlayers.remove(d.player);
                            i--;
                            if (this.handler != null) {
                                Message clientMessage = new Message();
                                clientMessage.obj = d.player + " Player Disconnected";
                                clientMessage.arg1 = this.playingClients.size();
                                clientMessage.what = WiFiServer.PLAYER_DISCONNECTED;
                                this.handler.sendMessage(clientMessage);
                            }
                        }
                    }
                    else {
                        d.socket.close();
                        this.playingClients.remove(i);
                        this.assignedPlayers.remove(d.player);
                        i--;
                        if (this.handler != null) {
                            Message clientMessage = new Message();
                            clientMessage.obj = d.player + " Player Disconnected";
                            clientMessage.arg1 = this.playingClients.size();
                            clientMessage.what = WiFiServer.PLAYER_DISCONNECTED;
                            this.handler.sendMessage(clientMessage);
                        }
                    }
                }
            }

            Thread.sleep(100);

            // Unlike later commands, "game_started" is sent without the "#$" terminator.
            if (this.keepConnected && this.playingClients.size() > 0) {
                for (SocketPlayerSet d : this.playingClients) {
                    DataOutputStream outStream = new DataOutputStream(d.socket.getOutputStream());
                    outStream.write("game_started".getBytes());
                }
            }

            // Sent whenever a handler exists, even if the lobby ended because the server was
            // closed.
            if (this.handler != null) {
                Message clientMessage = new Message();
                clientMessage.what = WiFiServer.GAME_STARTED;
                this.handler.sendMessage(clientMessage);
            }

            while (this.keepConnected) {
                // Handles the queue head by head; commands added while replies are processed land
                // behind it and are sent in the same drain.
                while (this.sendingCommands.size() > 0) {
                    Log.d("server-sending", ">> " + this.sendingCommands.get(0));

                    for (int i = 0; i < this.playingClients.size(); i++) {
                        SocketPlayerSet d = this.playingClients.get(i);
                        DataOutputStream outStream = new DataOutputStream(d.socket.getOutputStream());
                        try {
                            // "#$" ends each command so a client can split joined or partial
                            // reads.
                            outStream.write((this.sendingCommands.get(0) + "#$").getBytes());
                        }
                        catch (IOException ex) {
                            // A reset connection fails the write. No reply comes, so the player
                            // leaves the game below.
                            ex.printStackTrace();
                        }

                        InputStream inStream = d.socket.getInputStream();

                        long start = System.currentTimeMillis();
                        // Game-phase replies get ten seconds, twice the lobby's wait.
                        while (inStream.available() == 0 && this.keepConnected && System.currentTimeMillis() - start < 10000) {  }
                        Thread.sleep(100);

                        if (inStream.available() > 0) {
                            BufferedReader readStream = new BufferedReader(new InputStreamReader(inStream));
                            char[] buff = new char[1024];
                            int readsize = readStream.read(buff, 0, buff.length);
                            String msg = new String(buff, 0, readsize);

                            if (msg.length() > 0) {
                                // A reply of only "confirm#$" leaves nothing after stripping, so
                                // no confirmation is echoed back and the two sides do not confirm
                                // each other forever.
                                if (this.processReceivedCommands(msg)) {
                                    outStream.write("confirm#$".getBytes());
                                    Log.d("server", "confirmation sent");
                                }
                            }
                        }
                        else {
                            // Queuing "left_game" tells the remaining clients and the host; the
                            // seat stays in assignedPlayers here.
                            this.sendingCommands.add("left_game~"+d.player);
                            d.socket.close();
                            this.playingClients.remove(i);
                            i--;
                        }
                    }

                    // The host hears of each command only after every client has been sent it; the
                    // head is read here before being removed below.
                    if (this.handler != null) {
                        Message clientMessage = new Message();
                        clientMessage.obj = this.sendingCommands.get(0);
                        clientMessage.what = WiFiServer.INCOMING_COMMAND;
                        this.handler.sendMessage(clientMessage);
                    }

                    this.sendingCommands.remove(0);
                    Thread.sleep(100);
                }

                // Picks up commands clients send on their own between broadcasts; what they
                // contain is queued and broadcast on the next pass.
                for (SocketPlayerSet d : this.playingClients) {
                    InputStream inStream = d.socket.getInputStream();
                    if (inStream.available() > 0) {
                        BufferedReader readStream = new BufferedReader(new InputStreamReader(inStream));
                        char[] buff = new char[1024];
                        int readsize = readStream.read(buff, 0, buff.length);
                        String msg = new String(buff, 0, readsize);

                        if (this.processReceivedCommands(msg)) {
                            Log.d("server", "sending confirmation");
                            DataOutputStream outStream = new DataOutputStream(d.socket.getOutputStream());
                            outStream.write("confirm#$".getBytes());
                            Log.d("server", "confirmation sent");
                        }
                    }
                }

                Thread.sleep(100);
            }
        }
        catch (Throwable ex) {
            // Any failure ends the server, which then closes its sockets below.
            ex.printStackTrace();
        }

        // Reached after a normal end or any failure, so the sockets are closed in both cases.
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
            for (SocketPlayerSet d : this.playingClients) {
                d.socket.close();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        this.isConnected = false;
    }

    /**
     * Returns true when anything besides acknowledgments was received, even if it was only a
     * partial command. Example: "move~3#$roll_di" queues "move~3" and keeps "roll_di" pending; a
     * later "ce#$" makes "roll_dice#$", which starts a dice roll.
     */
    private boolean processReceivedCommands(String msg) {
        boolean returnVal = false;

        Log.d("processing", ">> " + msg);

        msg = this.pendingData + msg;
        this.pendingData = "";

        // Acknowledgments are removed wherever they appear, including inside joined reads.
        msg = msg.replace("confirm#$", "");

        if (msg.length() != 0) {
            if (msg.contains("$")) {
                // String.split drops trailing empty parts, so a buffer ending in "$" yields no
                // empty last command.
                String[] commands = msg.split("\\$");
                for (String s : commands) {
                    if (s.length() > 0) {
                        if (s.endsWith("#")) {
                            s = s.substring(0, s.length()-1);
                            Log.d("server-received", ">> " + s);
                            if (s.equals("roll_dice")) {
                                this.startDiceRoll();
                            }
                            else {
                                // Client commands are rebroadcast to every client, the sender
                                // included, and then passed to the host.
                                this.sendingCommands.add(s);
                            }
                        }
                        else {
                            // A part without "#" is an unfinished command; only the last such part
                            // is kept.
                            this.pendingData = s;
                        }
                    }
                }
            }
            else {
                // With no "$" at all the whole text is incomplete and waits for more data.
                this.pendingData = msg;
            }
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * Seats are PLAYER_1, PLAYER_2 only when there are more than two humans, then PLAYER_3; with
     * two humans and one computer, PLAYER_2 goes to the computer. PLAYER_1 is marked assigned for
     * the host, so clients take seats from the rest.
     */
    private void decidePlayers() {
        this.humanPlayers = new ArrayList<Player>();
        this.computerPlayers = new ArrayList<Player>();
        this.assignedPlayers = new ArrayList<Player>();

        this.humanPlayers.add(Player.PLAYER_1);
        if (this.humansCount > 2) {
            this.humanPlayers.add(Player.PLAYER_2);
        }
        this.humanPlayers.add(Player.PLAYER_3);

        if (this.humansCount == 2 && this.computersCount == 1) {
            this.computerPlayers.add(Player.PLAYER_2);
        }

        this.assignedPlayers.add(Player.PLAYER_1);
    }

    /**
     * Rolls on the server and broadcasts "roll_dice~" with four "~"-separated booleans, so every
     * device receives the same result; clients ask for it by sending "roll_dice".
     */
    public void startDiceRoll() {
        Random r = new Random();
        boolean[] rollResults = {r.nextBoolean(), r.nextBoolean(), r.nextBoolean(), r.nextBoolean()};
        this.sendingCommands.add("roll_dice~" + rollResults[0] + "~" + rollResults[1] + "~" + rollResults[2] + "~" + rollResults[3]);
    }

    /**
     * Pairs a client socket with its seat so a drop can free that seat and name the player in
     * messages.
     */
    private class SocketPlayerSet {
        public Socket socket;
        public Player player;
        public SocketPlayerSet(Socket s, Player p) {
            this.socket = s;
            this.player = p;
        }
    }
}
