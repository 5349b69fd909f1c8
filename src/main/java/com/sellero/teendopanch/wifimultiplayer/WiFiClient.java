/*
 * Runs one client connection to a game host on its own thread, in three phases inside run: a
 * handshake that sends connect_player and checks the host's version, a lobby loop that answers
 * check_connected until game_started arrives, and a game loop that sends queued commands framed
 * with "#$" and passes complete incoming commands on. getInstance hands out one shared instance.
 * joinGame stores the address and Handler callback, starts the thread and takes a WiFi lock, and
 * leaveGame clears keepConnected and closes the socket to end it. Other threads queue text through
 * sendCommand, and every result reaches the caller as a Handler message whose what is one of the
 * constants below.
 */
package com.sellero.teendopanch.wifimultiplayer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

public class WiFiClient extends Thread   {

	/**
	 * Values for Message.what; each is sent only from run, and SERVER_DISCONNECTED is the last
	 * message of every run that has a handler.
	 */
	public static final int FAILED_TO_JOIN = 101;
	public static final int SUCCESSFULLY_JOINED = 102;
	public static final int SERVER_DISCONNECTED = 103;
	public static final int GAME_STARTED = 104;
	public static final int INCOMING_COMMAND = 105;
    public static final int VERSION_MISMATCH = 106;

	/**
	 * run sets this back to null on exit; a finished Thread cannot be started again, so
	 * getInstance then builds a new one for the next join.
	 */
	private static WiFiClient wifiClient = null;

    /**
     * Cleared by leaveGame from the caller's thread and by run after a send goes unanswered; the
     * busy waits and both loops in run test it.
     */
    private volatile boolean keepConnected = false;
    /**
     * True only after a handshake whose version matches; false again when run ends or joinGame
     * throws.
     */
    private boolean isConnected = false;

	private String serverIP = "";

	private Context context;

	private Socket socket;

	private WifiManager.WifiLock wifiLock;

	private Handler handler = null;

	/**
	 * Filled by sendCommand on any thread and emptied from the front by run; the copy-on-write
	 * list lets both sides use it without a lock. joinGame replaces it with an empty list, so
	 * anything queued before joining is dropped.
	 */
	private CopyOnWriteArrayList<String> sendingCommands = new CopyOnWriteArrayList<String>();
    /**
     * Unfinished command text that processReceivedCommands carries from one read to the next; it
     * is touched only on the run thread.
     */
    private String pendingData = "";

	private WiFiClient()
	{
		
	}

	public static WiFiClient getInstance()
	{
		if(wifiClient == null)
		{
			wifiClient = new WiFiClient();
		}
		
		return wifiClient;
	}

	/**
	 * Swaps only the Handler, so later messages go to the new callback while the connection keeps
	 * running; Handler(Callback) binds to the calling thread's Looper, so that thread needs one.
	 */
	public void setCallback(Handler.Callback callback)
	{
		this.handler = new Handler(callback);
	}

	/**
	 * Returns false only when something here throws, such as starting a thread that already ran or
	 * making a Handler on a thread with no Looper; connection failures arrive later as Handler
	 * messages instead.
	 */
	public boolean joinGame(Context context, String serverIP, Handler.Callback callback)
	{
		boolean allOK = true;
		
		try
		{
            this.context = context;
			keepConnected = true;

			this.handler = new Handler(callback);

			this.serverIP = serverIP;

			sendingCommands = new CopyOnWriteArrayList<String>();

			// The thread starts before the WiFi lock is taken, so an exception in the lock code
			// still leaves the connection attempt running while this returns false.
			start();

			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full-mode lock keeps WiFi active while the screen is off; leaveGame is what
			// releases it.
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ashta_chamma");
			if(!wifiLock.isHeld()){
				wifiLock.acquire();
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
            isConnected = false;
			allOK = false;
		}
		
		return allOK;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	/**
	 * Closing the socket makes a read blocked in the lobby or game loop throw, which is how run
	 * leaves a wait that is not checking keepConnected.
	 */
	public void leaveGame() {
		keepConnected = false;
		try {
			if(context != null) {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}

			if(socket != null) {
				socket.close();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

        // Only a running thread is interrupted: an interrupt given before start would stay set
        // and cut short the run of the next join on this instance.
        if (isAlive()) interrupt();
	}

	/**
	 * Only queues the text: run sends it once the game has started, appending "#$", and drops null
	 * or blank entries unsent. Text queued during the lobby waits in the list until then.
	 */
	public void sendCommand(String command)
	{
		sendingCommands.add(command);
	}

	@Override
	public void run()
	{
        boolean gameStarted = false;
		boolean connected = false;
		InputStream inputStream = null;
		DataOutputStream dOut = null;
		BufferedReader reader = null;
		try {
			Log.d("looking up", ">> " + serverIP);
			InetAddress server = InetAddress.getByName(serverIP);

			socket = new Socket();
			// Connect waits at most 1000 ms; a failed lookup or connect jumps to the catch,
			// connected stays false, both loops are skipped and run goes straight to
			// SERVER_DISCONNECTED.
			socket.connect(new InetSocketAddress(server, WiFiServer.SERVER_PORT), 1000);

			Log.d("connected", ">> " + serverIP);

			inputStream = socket.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));
			dOut = new DataOutputStream(socket.getOutputStream());

			dOut.write("connect_player".getBytes());

			long startTime = System.currentTimeMillis();
			// Spins without sleeping until the host answers, 30000 ms pass, or leaveGame clears
			// keepConnected.
			while (inputStream.available() == 0 && keepConnected) {
				if (System.currentTimeMillis() - startTime >= 30000) {
					break;
				}
			}
			if (inputStream.available() > 0) {
				Log.d("socket", "data available: " + inputStream.available());
				char[] incomingData = new char[1024];
				int numOfCharsRead = reader.read(incomingData, 0, incomingData.length);
				String str = new String(incomingData, 0, numOfCharsRead);
				Log.d("incoming msg", ">> " + str);
				// An accepted reply has three '~' fields with the host's version last:
				// "connect_player_confirmed~x~5" gives arg1 5, which with SERVER_CLIENT_VERSION 5
				// means SUCCESSFULLY_JOINED, otherwise VERSION_MISMATCH with both versions in arg1
				// and arg2. connected is set only when a handler exists, and a non-numeric version
				// throws so only SERVER_DISCONNECTED follows.
				if (str.startsWith("connect_player_confirmed~")) {
					String[] sdata = str.split("~");
					if (sdata.length == 3) {
						if (handler != null) {
							Message msg = new Message();
							msg.arg1 = Integer.parseInt(sdata[2]);
							msg.arg2 = WiFiServer.SERVER_CLIENT_VERSION;
							if (msg.arg1 == msg.arg2) {
								connected = true;
								isConnected = true;
								msg.what = SUCCESSFULLY_JOINED;
							} else {
								msg.what = VERSION_MISMATCH;
							}
							msg.obj = str;
							handler.sendMessage(msg);
						}
					} else {
						// Any other field count is reported as a mismatch with arg1 0, since no
						// version could be read.
						if (handler != null) {
							Message msg = new Message();
							msg.what = VERSION_MISMATCH;
							msg.obj = str;
							msg.arg1 = 0;
							msg.arg2 = WiFiServer.SERVER_CLIENT_VERSION;
							handler.sendMessage(msg);
						}
					}
				} else {
					// A reply without the confirm prefix, like no reply at all below, closes the
					// socket and reports FAILED_TO_JOIN; SERVER_DISCONNECTED still follows at the
					// end of run.
					Log.d("disconnected", ">> " + serverIP);
					socket.close();
					if (handler != null) {
						Message msg = new Message();
						msg.what = FAILED_TO_JOIN;
						handler.sendMessage(msg);
					}
				}
			} else {
				Log.d("disconnected", ">> " + serverIP);
				socket.close();
				if (handler != null) {
					Message msg = new Message();
					msg.what = FAILED_TO_JOIN;
					handler.sendMessage(msg);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try
		{
			// Entered only after a matching handshake; it ends on game_started, end of stream,
			// leaveGame or a read error.
			while(connected && !gameStarted && keepConnected && socket.isConnected())
			{
				// The read waits for the host. It gives -1 once the host closes the connection, as
				// closeServer does when the game is dismissed, and that ends the lobby.
				char[] incomingData = new char[1024];
				int numOfCharsRead = reader.read(incomingData, 0, incomingData.length);
				if(numOfCharsRead > 0) {

					Log.d("socket", "data available: " + inputStream.available());
					String str = new String(incomingData, 0, numOfCharsRead);
					Log.d("incoming msg", ">> " + str);

					// Each read is compared whole, so these two messages are recognized only when
					// a read holds nothing else; any other text is ignored.
					if (str.equals("check_connected")) {
						dOut.write("connected".getBytes());
						continue;
					} else if (str.equals("game_started")) {
                        gameStarted = true;

						if (handler != null) {
							Message msg = new Message();
							msg.what = GAME_STARTED;
							handler.sendMessage(msg);
						}
					}
				}
				else break;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		try
		{
			// Each pass drains the outgoing queue, then handles input the host sent on its own,
			// then sleeps 100 ms.
			while(gameStarted && keepConnected && socket != null && dOut != null && socket.isConnected())
			{
				while (sendingCommands.size() > 0) {
					Log.d("client-sending", ">> " + sendingCommands.get(0) );
					if(sendingCommands.get(0) != null && sendingCommands.get(0).trim().length() > 0) {
						// Framing matches what processReceivedCommands splits on: "a" goes out as
						// "a#$".
						dOut.write((sendingCommands.get(0) + "#$").getBytes());
						// The host must answer each send within 10000 ms; its reply may hold a
						// confirmation, commands or both, and is confirmed back only when
						// processReceivedCommands finds more than confirmations.
						long startTime = System.currentTimeMillis();
						while (inputStream.available() == 0 && keepConnected) {
							if (System.currentTimeMillis() - startTime >= 10000) {
								break;
							}
						}
						Thread.sleep(100);
						if (inputStream.available() > 0) {
							char[] incomingData = new char[1024];
							int numOfCharsRead = reader.read(incomingData, 0, incomingData.length);
							String str = new String(incomingData, 0, numOfCharsRead);

							if(str.length() > 0) {
								if (processReceivedCommands(str)) {
									Log.d("client","sending confirmation");
									dOut.write("confirm#$".getBytes());
									Log.d("client", "confirmation sent");
								}
							}
						} else {
							// No answer in time counts as losing the host: the socket closes,
							// keepConnected clears so the outer loop stops, and the UI gets the
							// command left_game~self. The break skips the remove, so that command
							// stays at the front of the list.
							socket.close();
							keepConnected = false;
							if (handler != null) {
								Message msg = new Message();
								msg.obj = "left_game~self";
								msg.what = INCOMING_COMMAND;
								handler.sendMessage(msg);
							}
							break;
						}
					}

					// Removal comes after the send and its reply, so a command leaves the list
					// only once answered.
					sendingCommands.remove(0);
                    Thread.sleep(100);
				}

				// The reader may hold data read ahead from the stream, which available() no longer counts.
				if(inputStream.available() > 0 || reader.ready()){

					char[] incomingData = new char[1024];
					int numOfCharsRead = reader.read(incomingData, 0, incomingData.length);
					String str = new String(incomingData, 0, numOfCharsRead);
					if(processReceivedCommands(str)) {
                        Log.d("client","sending confirmation");
                        dOut.write("confirm#$".getBytes());
						Log.d("client", "confirmation sent");
					}
				}

                Thread.sleep(100);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

        // Reached on every way out of run, including a failed join.
        if(handler != null) {
            Message msg = new Message();
            msg.what = SERVER_DISCONNECTED;
            handler.sendMessage(msg);
        }

        try
        {
            if(socket != null)
            {
                socket.close();
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

		// Lets the next getInstance create a fresh thread; callers holding this object still see
		// isConnected false.
		wifiClient = null;
        isConnected = false;
	}

	/**
	 * Reassembles commands from raw reads: pendingData is put in front, every "confirm#$" is
	 * removed, and the rest is split on '$'; each piece ending in '#' is posted without its '#'.
	 * With empty pendingData, "a#$b" posts "a" and keeps "b", and a next read of "c#$" makes
	 * "bc#$" and posts "bc". It returns false only when nothing but confirmations came, so run
	 * never confirms a bare confirmation.
	 */
	private boolean processReceivedCommands(String value)
	{
        boolean success = false;

        Log.d("processing", ">> " + value);

        String data = pendingData + value;
        pendingData = "";
        data = data.replace("confirm#$", "");

        if(data.length() != 0)
        {
            success = true;

            // Text with no '$' is kept whole, even when it ends in '#', until a later read brings
            // one.
            if(data.contains("$"))
            {
                String[] commands = data.split("\\$");
                for (String command : commands)
                {
                    if (command.length() > 0)
                    {
                        if(command.endsWith("#"))
                        {
                            command = command.substring(0, command.length() - 1);
                            Log.d("client-received", ">> " + command);
                            if (handler != null)
                            {
                                Message handlerMessage = new Message();
                                handlerMessage.obj = command;
                                handlerMessage.what = INCOMING_COMMAND;
                                handler.sendMessage(handlerMessage);
                            }
                        }
                        else
                        {
                            // A piece without '#' is unfinished; when several occur, only the last
                            // one is kept.
                            pendingData = command;
                        }
                    }
                }
            }
            else
            {
                pendingData = data;
            }
        }

		return success;
	}
}
