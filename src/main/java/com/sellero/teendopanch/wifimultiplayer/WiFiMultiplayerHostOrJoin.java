/*
 * Screen where the player chooses to host or join a WiFi game, with a paged tutorial overlay about
 * connecting. Hosting needs the WiFi check to pass and isHotspotOn to be false, then opens
 * CreateWiFiMultiplayer; joining needs only the WiFi check and opens JoinWiFiMultiplayer; both
 * close this screen. A failed check shows the tutorial along with the message. Background sound
 * starts on resume when the stored preference allows and stops on pause, and Back closes the
 * tutorial before it leaves for HomeScreen.
 */
package com.sellero.teendopanch.wifimultiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sellero.teendopanch.DynamicUIHandler;
import com.sellero.teendopanch.GameSoundManager;
import com.sellero.teendopanch.HomeScreen;
import com.sellero.teendopanch.MessageBox;
import com.sellero.teendopanch.R;

import java.lang.reflect.Method;

public class WiFiMultiplayerHostOrJoin extends Activity implements View.OnClickListener{

	Button btn_host, btn_client,btn_how_to_connect;
	Button btnTutorialSkip,btnTutorialBack,btnTutorialNext;
	TextView txt_title;
	/**
	 * Overlay shown by the how-to button or a failed WiFi check, hidden by Skip or Back.
	 */
	RelativeLayout rlTutorial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wifi_multiplayer_host_or_join);

		btn_host = (Button) findViewById(R.id.btn_host);
		btn_client = (Button) findViewById(R.id.btn_client);
		btn_how_to_connect = (Button) findViewById(R.id.btn_how_to_connect);
		txt_title = (TextView) findViewById(R.id.txt_title);
		btnTutorialBack = ((Button) findViewById(R.id.btnTutorialBack));
		btnTutorialNext = ((Button) findViewById(R.id.btnTutorialNext));
		btnTutorialSkip = ((Button) findViewById(R.id.btnTutorialSkip));
		rlTutorial = ((RelativeLayout) findViewById(R.id.rlTutorial));

		// Clearing the transformation makes the labels show exactly as set below.
		btn_host.setTransformationMethod(null);
		btn_client.setTransformationMethod(null);
		btn_how_to_connect.setTransformationMethod(null);

		btnTutorialBack.setTransformationMethod(null);
		btnTutorialNext.setTransformationMethod(null);
		btnTutorialSkip.setTransformationMethod(null);

		// Widths are in pixels, 40 less than the screen width; text sizes are 1.5 times the
		// default for the main buttons and title and 0.8 times for the tutorial buttons.
		btn_host.setWidth(DynamicUIHandler.GetScreenWidth(this) - 40);
		btn_client.setWidth(DynamicUIHandler.GetScreenWidth(this) - 40);

		btn_host.setTextSize(DynamicUIHandler.GetDefaultTextSize(this)*1.5f);
		btn_client.setTextSize(DynamicUIHandler.GetDefaultTextSize(this)*1.5f);
		btn_how_to_connect.setTextSize(DynamicUIHandler.GetDefaultTextSize(this));
		txt_title.setTextSize(DynamicUIHandler.GetDefaultTextSize(this)*1.5f);

		btnTutorialBack.setTextSize(DynamicUIHandler.GetDefaultTextSize(this)*0.8f);
		btnTutorialNext.setTextSize(DynamicUIHandler.GetDefaultTextSize(this)*0.8f);
		btnTutorialSkip.setTextSize(DynamicUIHandler.GetDefaultTextSize(this)*0.8f);

		//FONT APPLY

		Typeface type = Typeface.createFromAsset(getAssets(), "ZnikomitSC.otf");

		btn_host.setTypeface(type, Typeface.BOLD);
		btn_client.setTypeface(type, Typeface.BOLD);
		btn_how_to_connect.setTypeface(type, Typeface.BOLD);
		txt_title.setTypeface(type, Typeface.BOLD);

		btn_host.setOnClickListener(this);
		btn_client.setOnClickListener(this);
		btn_how_to_connect.setOnClickListener(this);
		
		txt_title.setText("Do you want to Create/Host a new game or Join an existing game?");
		btn_host.setText("Create a Game");
		btn_client.setText("Join a Game");

		btnTutorialBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back one page unless already on the first; reaching page 0 hides Back, and
				// Next is shown again since a page now follows.
				if(((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).getDisplayedChild()>0)
					((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).showPrevious();
				if(((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).getDisplayedChild()==0)
					btnTutorialBack.setVisibility(View.INVISIBLE);
				btnTutorialNext.setVisibility(View.VISIBLE);
			}
		});
		btnTutorialNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With pages present the index is always below childCount, so each click advances;
				// Next hides itself on the last index, e.g. index 2 of 3 pages, and an invisible
				// button takes no clicks.
				if(((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).getDisplayedChild()
						< ((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).getChildCount()) {
					((ViewFlipper) WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).showNext();
				}
				if(((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).getDisplayedChild()
						== ((ViewFlipper)WiFiMultiplayerHostOrJoin.this.findViewById(R.id.flipper)).getChildCount()-1)
					btnTutorialNext.setVisibility(View.INVISIBLE);
				btnTutorialBack.setVisibility(View.VISIBLE);
			}
		});
		btnTutorialSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlTutorial.setVisibility(View.GONE);
			}
		});
	}

	private boolean isWiFiConnected()
	{
		// The access-point state is read by looking up getWifiApState by name and calling it
		// through reflection, with setAccessible so a non-public method can be invoked.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// A failed reflective read leaves -1, no access-point state, so the check rests on WiFi
		// alone.
		int actualState = -1;
		try{
            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            actualState = (Integer) method.invoke(wifimanager, (Object[]) null);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
		// Passes with a WiFi client connection or a state of 13, so a device that only reads 13
		// gets through here and is then sorted out by isHotspotOn in onClick.
		return mWifi.isConnected() || actualState == 13;
	}

	/**
	 * Same reflective read as isWiFiConnected. It returns false when the read fails.
	 */
	private boolean isHotspotOn()
	{
        int actualState = -1;
        try{
            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            actualState = (Integer) method.invoke(wifimanager, (Object[]) null);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
		return actualState == 13;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_host)
		{
			if(!isWiFiConnected())
			{
				rlTutorial.setVisibility(View.VISIBLE);
				MessageBox.Show(this, "You must be connected to a WiFi network to proceed", "", null);
			}
			else {
                // Any device reading 13 is refused here, even with a WiFi client connection; the
                // join branch makes no such check.
                if (isHotspotOn()) {
                    MessageBox.Show(this, "This device is the WiFi hotspot. You cannot host a game on this device. Use another device that is connected to this Hotspot to host the game.", "", null);
                } else {
                    Intent i = new Intent(getApplicationContext(), CreateWiFiMultiplayer.class);
                    startActivity(i);
                    finish();
                }
            }
		}
		else if(v.getId() == R.id.btn_client)
		{
			if(!isWiFiConnected())
			{
				rlTutorial.setVisibility(View.VISIBLE);
				MessageBox.Show(this, "You must be connected to a WiFi network to proceed", "", null);
			}
			else {
				Intent i = new Intent(getApplicationContext(), JoinWiFiMultiplayer.class);
				startActivity(i);
				finish();
			}
		}
		else if(v.getId() == R.id.btn_how_to_connect)
		{
			rlTutorial.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, which stops the sound each time the screen leaves the front.
		initializeSounds();
	}

	@Override
	public void onPause() {
		super.onPause();
		GameSoundManager.stopBackgroundSound();
	}

	public void initializeSounds() {
		// Get preference objects
		SharedPreferences prefs = getSharedPreferences("sound", MODE_PRIVATE);
		// Reads the "background" flag from the private "sound" preferences; if it was never
		// stored, the default true starts the sound.
		boolean playbackSound = prefs.getBoolean("background", true);
		if (playbackSound) {
			GameSoundManager.startBackgroundSound1(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open tutorial; otherwise it opens HomeScreen explicitly and
		// finishes this screen, rather than only finishing it.
		if(rlTutorial.getVisibility() == View.VISIBLE) {
			rlTutorial.setVisibility(View.GONE);
		}
		else {
			Intent i = new Intent(getApplicationContext(), HomeScreen.class);
			startActivity(i);
			finish();
		}
	}
}
