/*
 * Lets the user host a Wi-Fi game: pick how many humans will play, set a game name and a player
 * name, then start the WiFiServer singleton and wait for others. onCreate styles the views and
 * fills in defaults: a random game name and the player name saved in the "sound" preferences.
 * onClick switches between the row of count buttons and an enabled start button, and the start
 * button leads to createHostedGame, which passes humansCount and callback to the server. callback
 * rewrites the waiting text as players connect or drop. Whether txt_waiting is visible decides
 * what the back button does, and background sound plays between onResume and onPause.
 */
package com.sellero.teendopanch.wifimultiplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellero.teendopanch.DynamicUIHandler;
import com.sellero.teendopanch.GameSoundManager;
import com.sellero.teendopanch.R;

import java.util.Random;

public class CreateWiFiMultiplayer extends Activity implements View.OnClickListener {

    Button btn_human_two, btn_human_three;
    TextView txt_game_name, txt_player_name, txt_waiting, txt_no_of_humans;
    Button btn_change1, btn_start;
    LinearLayout ll_human_btn;
    EditText et_game_name, et_player_name;
    /**
     * Starts at 2, so pressing start before any count is picked hosts for 2 humans. Pressing
     * btn_change1 sets it to 0 until a count button is pressed again.
     */
    int humansCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_wifi_multiplayer);

        btn_human_two = (Button) findViewById(R.id.btn_human_two);
        btn_human_three = (Button) findViewById(R.id.btn_human_three);
        txt_game_name = (TextView) findViewById(R.id.txt_game_name);
        txt_player_name = (TextView) findViewById(R.id.txt_player_name);
        txt_waiting = (TextView) findViewById(R.id.txt_waiting);
        txt_no_of_humans = (TextView) findViewById(R.id.txt_no_of_humans);
        btn_change1 = (Button) findViewById(R.id.btn_change1);
        btn_start = (Button) findViewById(R.id.btn_start);
        ll_human_btn = (LinearLayout) findViewById(R.id.ll_human_btn);
        et_game_name = (EditText) findViewById(R.id.et_game_name);
        et_player_name = (EditText) findViewById(R.id.et_player_name);

        // A null transformation method turns off the buttons' default all-caps transformation, so
        // each label shows exactly as written.
        btn_human_three.setTransformationMethod(null);
        btn_human_two.setTransformationMethod(null);
        btn_change1.setTransformationMethod(null);
        btn_start.setTransformationMethod(null);
        // Integer division: each button gets a third of the screen width, so a reported width of
        // 1080 gives 360 and a width of 1000 gives 333.
        btn_human_two.setWidth(DynamicUIHandler.GetScreenWidth(this) / 3);
        btn_human_three.setWidth(DynamicUIHandler.GetScreenWidth(this) / 3);
        btn_change1.setWidth(DynamicUIHandler.GetScreenWidth(this) / 3);
        btn_start.setWidth(DynamicUIHandler.GetScreenWidth(this) / 3);
        // Every size is a multiple of one base size: labels and buttons use 1.5 times it and the
        // two edit fields use 1.2 times it.
        btn_human_two.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        btn_human_three.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        txt_game_name.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        txt_player_name.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        txt_waiting.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        txt_no_of_humans.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        btn_change1.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        btn_start.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.5f);
        et_game_name.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.2f);
        et_player_name.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.2f);
        // One font loaded from the assets folder is shared, in bold, by all ten styled views.
        Typeface typeface1 = Typeface.createFromAsset(getAssets(), "ZnikomitSC.otf");
        btn_human_two.setTypeface(typeface1, Typeface.BOLD);
        btn_human_three.setTypeface(typeface1, Typeface.BOLD);
        txt_game_name.setTypeface(typeface1, Typeface.BOLD);
        txt_player_name.setTypeface(typeface1, Typeface.BOLD);
        txt_waiting.setTypeface(typeface1, Typeface.BOLD);
        txt_no_of_humans.setTypeface(typeface1, Typeface.BOLD);
        btn_change1.setTypeface(typeface1, Typeface.BOLD);
        btn_start.setTypeface(typeface1, Typeface.BOLD);
        et_game_name.setTypeface(typeface1, Typeface.BOLD);
        et_player_name.setTypeface(typeface1, Typeface.BOLD);

        btn_human_two.setOnClickListener(this);
        btn_human_three.setOnClickListener(this);
        btn_change1.setOnClickListener(this);
        btn_start.setOnClickListener(this);

        // The default name is "game_" plus a number from 0 to 999, for example "game_42", so two
        // hosts can end up with the same name.
        et_game_name.setText("game_" + (new Random()).nextInt(1000));
        // The player name shares the "sound" preferences file with the background-sound flag. It
        // is empty if no name has been saved yet.
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        String player_name = sp.getString("player_name", "");
        et_player_name.setText(player_name);
    }

    @Override
    public void onClick(View v) {
        // Picking a count hides the count row, shows btn_change1, enables start with the primary
        // background and records the count. The three count branches differ only in the number
        // they record.
        if (v.getId() == R.id.btn_human_two) {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_primary_color);
            btn_change1.setVisibility(View.VISIBLE);
            ll_human_btn.setVisibility(View.GONE);
            txt_no_of_humans.setText("No. of Humans: 2");
            humansCount = 2;
        } else if (v.getId() == R.id.btn_human_three) {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_primary_color);
            btn_change1.setVisibility(View.VISIBLE);
            ll_human_btn.setVisibility(View.GONE);
            txt_no_of_humans.setText("No. of Humans: 3");
            humansCount = 3;
        } else if (v.getId() == R.id.btn_human_four) {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_primary_color);
            btn_change1.setVisibility(View.VISIBLE);
            ll_human_btn.setVisibility(View.GONE);
            txt_no_of_humans.setText("No. of Humans: 4");
            humansCount = 4;
        } else if (v.getId() == R.id.btn_change1) {
            btn_start.setEnabled(false);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_gray);
            btn_change1.setVisibility(View.GONE);
            ll_human_btn.setVisibility(View.VISIBLE);
            txt_no_of_humans.setText("No. of Humans");
            humansCount = 0;
        } else if (v.getId() == R.id.btn_computer_zero) {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_primary_color);
        } else if (v.getId() == R.id.btn_computer_one) {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_primary_color);
        } else if (v.getId() == R.id.btn_computer_two) {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_primary_color);
        } else if (v.getId() == R.id.btn_change2) {
            btn_start.setEnabled(false);
            btn_start.setBackgroundResource(R.drawable.rounded_rectangle_gray);
        } else if (v.getId() == R.id.btn_start) {
            // A blank or whitespace-only name is replaced with a fresh random one before hosting.
            // Any other name is passed on untrimmed.
            if (et_game_name.getText().toString().trim().length() == 0)
                et_game_name.setText("game_" + (new Random()).nextInt(1000));
            createHostedGame(et_game_name.getText().toString());
        }
    }

    /**
     * Does nothing while the singleton server reports a connection, so pressing start again while
     * hosting has no effect. If startServer returns false, only a toast is shown and nothing is
     * saved.
     */
    private void createHostedGame(String gameName) {
        WiFiServer wi = WiFiServer.getInstance();
        if (!wi.isConnected()) {
            if (wi.startServer(CreateWiFiMultiplayer.this, gameName, humansCount, 0, callback)) {
                SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // Only letters and digits are kept, so "Player 1!" is saved as "Player1".
                // Character.isLetter also accepts non-Latin letters. The name is stored only after
                // the server has started.
                String name = et_player_name.getText().toString().trim();
                char[] str = name.toCharArray();
                name = "";
                for (char c : str) {
                    if (Character.isLetter(c) || Character.isDigit(c)) {
                        name += c;
                    }
                }
                edit.putString("player_name", name);
                // commit writes to storage synchronously before the waiting panel appears.
                edit.commit();

                // The host counts itself, so it starts at "Connected: 1" and is always PLAYER_1.
                // Showing this panel also changes what onBackPressed does.
                txt_waiting.setText(et_game_name.getText().toString() + "\n\nConnected: 1\n\nYou are PLAYER_1\n\nWaiting for Players to Connect...");
                txt_waiting.setVisibility(View.VISIBLE);
            } else
                Toast.makeText(getApplicationContext(), "An error occurred ! Please try again !", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeSounds();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Music stops whenever the screen leaves the foreground. onResume starts it again through
        // initializeSounds.
        GameSoundManager.stopBackgroundSound();
    }

    public void initializeSounds() {
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        // If the "background" key has never been written, it reads as true and the music plays.
        if (sp.getBoolean("background", true))
            GameSoundManager.startBackgroundSound1(CreateWiFiMultiplayer.this);
    }

    @Override
    public void onBackPressed() {
        // While the waiting panel is visible, back closes the server and hides the panel but stays
        // on this screen. A second back press then returns to the host-or-join screen and finishes
        // this one.
        if (txt_waiting.getVisibility() == View.VISIBLE) {
            WiFiServer.getInstance().closeServer();
            Toast.makeText(getApplicationContext(), "Game Dismissed !", Toast.LENGTH_SHORT).show();
            txt_waiting.setVisibility(View.GONE);
        } else {
            Intent i = new Intent(getApplicationContext(), WiFiMultiplayerHostOrJoin.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * For PLAYER_CONNECTED and PLAYER_DISCONNECTED, arg1 is the number of connected clients and 1
     * is added for the host, so arg1 = 2 shows "Connected: 3". msg.obj is shown with toString, so
     * it must not be null. GAME_STARTED is accepted and ignored. Returning false leaves the message to the Handler.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == WiFiServer.PLAYER_CONNECTED || msg.what == WiFiServer.PLAYER_DISCONNECTED)
                {
                    txt_waiting.setText(et_game_name.getText().toString() + "\n\nConnected: " + (msg.arg1 + 1) + "\n\nYou are PLAYER_1\n\nWaiting for Players to Connect...");
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else if (msg.what == WiFiServer.GAME_STARTED)
                {

                }
            }
            return false;
        }
    };
}
