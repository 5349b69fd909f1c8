/*
 * Scans the local subnet for hosted games on one background thread. startFinding takes the first
 * three parts of this device's WiFi address, makes a Handler from the callback and starts run. run
 * tries last parts 0 to 254 in order, asks each reachable host for its game over a socket, posts
 * FOUND_GAME with a WiFiGame and a PROGRESS_UPDATE after each address, and ends with a 100 percent
 * update. stopFinding clears keepFinding to stop early, and run clears the shared instance so the
 * next getInstance gives a new thread.
 */
package com.sellero.teendopanch.wifimultiplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
1. check each ip address in the subnet to see which ones are up
2. ask reachable hosts for their game details (name, humans count, computers count, ip address)
 */

public class WiFiGameFinder extends Thread  {

	public static final int PROGRESS_UPDATE = 101;
	public static final int FOUND_GAME = 102;

	private static WiFiGameFinder wifiGameFinder = null;

	/**
	 * Volatile because stopFinding clears it from another thread; the scan loop and the reply wait
	 * both test it.
	 */
	private volatile boolean keepFinding = false;
    /**
     * True from a successful startFinding until run ends.
     */
    private boolean isFinding = false;

    private String clientIP = "";
	private String ipPrefix = "";

	private Context context;

	private Handler handler = null;
	
	private WiFiGameFinder()
	{
		
	}

	public static WiFiGameFinder getInstance()
	{
		if(wifiGameFinder == null)
		{
			wifiGameFinder = new WiFiGameFinder();
		}
		
		return wifiGameFinder;
	}

	public boolean startFinding(Context context, Handler.Callback callback)
	{
		boolean allOK = true;
		
		try
		{
            this.context = context;
			keepFinding = true;

			handler = new Handler(callback);

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			clientIP = Formatter.formatIpAddress(ip);

			Log.d("client on network", ">> " + activeNetwork);
			Log.d("client ip", ">> " + clientIP);

			ipPrefix = clientIP.substring(0, clientIP.lastIndexOf(".") +1);
			if(ipPrefix.equals("0.0.0."))
			{
				ipPrefix = "192.168.43.";
			}

			Log.d("ipPrefix", ">> " + ipPrefix);

			start();

            isFinding = true;
        }
		catch(Throwable ex)
		{
			ex.printStackTrace();
            isFinding = false;
            allOK = false;
		}
		
		return allOK;
	}

    public boolean isFinding()
    {
        return isFinding;
    }

	public void stopFinding() {
		keepFinding = false;

		// Only a running scan is interrupted: an interrupt given before start would stay set and
		// cut short the next scan on this instance.
		if (isAlive()) interrupt();
	}

	@Override
	public void run()
	{
		try
		{
			// Each address reports progress, reachable or not, and this device's own address is
			// skipped.
			for (int i = 0; i < 255 && keepFinding; i++)
			{
				String checkIP = ipPrefix + String.valueOf(i);

				if(checkIP.equals(clientIP)) continue;

				Log.d("checking", ">> " + checkIP);

				InetAddress addr = InetAddress.getByName(checkIP);
				// isReachable waits up to 100 ms; an exception here or from getByName escapes the
				// per-host try and ends the whole scan, though the final update is still sent.
				if(addr.isReachable(100))
				{
					// The socket is closed on every way out, also when stopFinding interrupts the
					// wait for the reply.
					try (Socket socket = new Socket()) {
						Log.d("looking up", ">> " + checkIP);
						InetAddress server = InetAddress.getByName(checkIP);

						socket.connect(new InetSocketAddress(server, WiFiServer.SERVER_PORT), 1000);

						Log.d("connected", ">> " + checkIP);

						InputStream inputStream = socket.getInputStream();
						BufferedReader rdr = new BufferedReader(new InputStreamReader(inputStream));
						DataOutputStream dOut = new DataOutputStream(socket.getOutputStream());

						dOut.write("finding_games".getBytes());

						long startTime = System.currentTimeMillis();
						// Spins until the host answers, 30000 ms pass or stopFinding clears
						// keepFinding; the 100 ms sleep after it lets more of the reply arrive
						// before the single read.
						while (inputStream.available() == 0 && keepFinding) {
							if(System.currentTimeMillis() - startTime >= 30000){
								break;
							}
						}

						Thread.sleep(100);

						if (inputStream.available() > 0) {
							Log.d("socket", "data available: " + inputStream.available());
							char[] incomingData = new char[1024];
							int numOfCharsRead = rdr.read(incomingData, 0, incomingData.length);
							String str = new String(incomingData, 0, numOfCharsRead);
							Log.d("incoming msg", ">> " + str);
							// The reply is game~name~humans~computers; too few fields or
							// non-numeric counts throw into the per-host catch and the scan moves
							// on. The address kept is the scanned one, not one from the reply.
							if (str.startsWith("game~")) {
								if (handler != null) {
									Message msg = new Message();
									String gameName = str.split("~")[1];
									int humansCount = Integer.parseInt(str.split("~")[2]);
									int computersCount = Integer.parseInt(str.split("~")[3]);
									msg.obj = new WiFiGame(gameName, humansCount, computersCount, checkIP);
									msg.what = FOUND_GAME;
									handler.sendMessage(msg);
								}
							}
						}

						Log.d("disconnected", ">> " + checkIP);
						socket.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				if (handler != null) {
					Message msg = new Message();
					// Percent of 255 addresses: i=128 gives (int)50.19 = 50, and i=254 gives 99,
					// so 100 comes only from the update after the loop.
					msg.arg1 = (int) (i / 255f * 100f);
					msg.what = PROGRESS_UPDATE;
					handler.sendMessage(msg);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		if (handler != null) {
			Message msg = new Message();
			msg.arg1 = 100;
			msg.what = PROGRESS_UPDATE;
			handler.sendMessage(msg);
		}

		// This thread cannot be started again, so the next scan must get a new instance.
		wifiGameFinder = null;
        isFinding = false;
	}
}
