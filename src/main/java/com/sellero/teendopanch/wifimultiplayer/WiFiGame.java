/*
 * Holds one game found by WiFiGameFinder: name and player counts from the host's reply, plus the
 * scanned address to join.
 */
package com.sellero.teendopanch.wifimultiplayer;

public class WiFiGame {

	public String name = "";

    public int humansCount = 0;
    public int computersCount = 0;

    public String serverIP = "";

	public WiFiGame(String name, int humansCount, int computersCount, String serverIP)
	{
		this.name = name;
		this.humansCount = humansCount;
        this.computersCount = computersCount;
		this.serverIP = serverIP;
	}
}
