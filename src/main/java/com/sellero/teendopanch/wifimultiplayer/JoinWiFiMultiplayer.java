/*
 * Lets the user find a hosted Wi-Fi game and join it. onCreate starts the WiFiGameFinder singleton
 * with callback, and each FOUND_GAME message adds a row with a Join button. Join stops the search,
 * leaves any current game and asks the WiFiClient singleton to join the row's server IP, with
 * joinCallback receiving the outcome. joinCallback saves a cleaned player name, shows the assigned
 * player slot and handles failure, dismissal and version mismatch. Whether txt_waiting is visible
 * tells the back button whether to leave the game or leave the screen.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellero.teendopanch.DynamicUIHandler;
import com.sellero.teendopanch.GameSoundManager;
import com.sellero.teendopanch.MessageBox;
import com.sellero.teendopanch.R;

public class JoinWiFiMultiplayer extends Activity {

    TextView txt_list_of_games, txt_player_name, txt_waiting;
    /**
     * Base text size, read once in onCreate and reused to size the rows that callback adds later.
     */
    float textsize;
    Typeface typeface1;
    LinearLayout ll_list_of_games;
    Button btnRefresh;
    EditText et_player_name;
    TextView txt_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, otherwise Android throws at
        // runtime.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_join_wi_fi_multiplayer);
        textsize = DynamicUIHandler.GetDefaultTextSize(this);
        txt_list_of_games = (TextView) findViewById(R.id.txt_list_of_games);
        txt_player_name = (TextView) findViewById(R.id.txt_player_name);
        txt_status = (TextView) findViewById(R.id.txt_status);
        txt_waiting = (TextView) findViewById(R.id.txt_waiting);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        ll_list_of_games = (LinearLayout) findViewById(R.id.ll_list_of_games);
        et_player_name = (EditText) findViewById(R.id.et_player_name);

        txt_list_of_games.setTextSize(textsize * 2);
        txt_player_name.setTextSize(textsize * 2);
        txt_status.setTextSize(textsize * 1.5f);
        txt_waiting.setTextSize(textsize * 1.5f);
        btnRefresh.setTextSize(textsize);
        et_player_name.setTextSize(textsize * 1.2f);

        // Headings use one asset font and the name field uses another in bold, each loaded from
        // the assets folder.
        typeface1 = Typeface.createFromAsset(getAssets(), "FutureTimeSplitters.otf");
        txt_list_of_games.setTypeface(typeface1);
        txt_player_name.setTypeface(typeface1);

        Typeface typeface2 = Typeface.createFromAsset(getAssets(), "ZnikomitSC.otf");
        et_player_name.setTypeface(typeface2, Typeface.BOLD);

        // Results come back later as messages to callback. The list is cleared here so that
        // earlier rows are not counted in the "Games Found" summary.
        WiFiGameFinder wgf = WiFiGameFinder.getInstance();
        wgf.startFinding(JoinWiFiMultiplayer.this, callback);
        ll_list_of_games.removeAllViews();

        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        String player_name = sp.getString("player_name", "");
        et_player_name.setText(player_name);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh clears the rows, stops a search that is still running, and pauses one
                // second on the calling thread before starting a new search with the application
                // context.
                ll_list_of_games.removeAllViews();
                if (WiFiGameFinder.getInstance().isFinding()) {
                    WiFiGameFinder.getInstance().stopFinding();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                WiFiGameFinder.getInstance().startFinding(getApplicationContext(), callback);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeSounds();
    }

    @Override
    public void onPause() {
        super.onPause();
        GameSoundManager.stopBackgroundSound();
    }

    public void initializeSounds() {
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        if (sp.getBoolean("background", true))
            GameSoundManager.startBackgroundSound1(JoinWiFiMultiplayer.this);
    }

    @Override
    public void onBackPressed() {
        // Back always stops the search and leaves any game first. If the waiting panel was
        // visible, it then hides the panel, brings back refresh and stays here; otherwise it
        // returns to the host-or-join screen.
        WiFiGameFinder.getInstance().stopFinding();
        WiFiClient.getInstance().leaveGame();
        if (txt_waiting.getVisibility() == View.VISIBLE) {
            txt_waiting.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), "You Left the Game !", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(getApplicationContext(), WiFiMultiplayerHostOrJoin.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * For PROGRESS_UPDATE, arg1 is progress in percent. At 100 or more, a summary is built from the
     * row count: 0 gives "No Game Found", 1 gives "1 Game Found", 3 gives "3 Games Found". For
     * FOUND_GAME, msg.obj is a WiFiGame. Any other code is shown as a toast of msg.obj.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == WiFiGameFinder.PROGRESS_UPDATE) {
                    if (msg.arg1 < 100)
                        txt_status.setText("Finding Games... " + msg.arg1 + " %");
                    else {
                        int count = ll_list_of_games.getChildCount();
                        txt_status.setText((count > 0 ? ("" + count) : "No") + " Game" + (count > 1 ? "s" : "") + " Found");
                    }
                } else if (msg.what == WiFiGameFinder.FOUND_GAME) // Server Found
                {
                    // Each row fills the width, wraps its height and has a 10-pixel margin on
                    // every side.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(10, 10, 10, 10);

                    View v = View.inflate(JoinWiFiMultiplayer.this, R.layout.games_list_item, null);
                    final TextView tvGameName = (TextView) v.findViewById(R.id.tvGameName);
                    final TextView tvHumans = (TextView) v.findViewById(R.id.tvHumans);
                    final Button btnJoin = (Button) v.findViewById(R.id.btnJoin);

                    tvGameName.setTextSize(textsize * 1.5f);
                    tvHumans.setTextSize(textsize * 1.5f);
                    btnJoin.setTextSize(textsize * 1.5f);

                    btnJoin.setTransformationMethod(null);

                    WiFiGame wgame = (WiFiGame) msg.obj;
                    tvGameName.setText(wgame.name);
                    tvHumans.setText("Humans: " + wgame.humansCount);
                    // The game is stored on its own button, so each click handler reads the game
                    // for its row from the clicked view.
                    btnJoin.setTag(wgame);
                    btnJoin.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The order is: stop searching, leave any earlier game, pause one
                            // second, then join.
                            WiFiGameFinder.getInstance().stopFinding();
                            WiFiGame wg = (WiFiGame) v.getTag();
                            WiFiClient.getInstance().leaveGame();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // A true result only means joining has begun; the joined confirmation
                            // arrives later as SUCCESSFULLY_JOINED on joinCallback.
                            if (WiFiClient.getInstance().joinGame(getApplicationContext(), wg.serverIP, joinCallback)) {
                                txt_waiting.setVisibility(View.VISIBLE);
                                txt_waiting.setText("Joining Game...");
                            } else {
                                txt_waiting.setVisibility(View.GONE);
                                Toast.makeText(JoinWiFiMultiplayer.this, "An error occurred !", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    ll_list_of_games.addView(v, llp);
                } else
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    };

    /**
     * Receives the result of a join and later server events. Only SUCCESSFULLY_JOINED saves the
     * name and hides refresh. Failure, dismissal and version mismatch hide the waiting panel, so
     * the next back press leaves the screen. GAME_STARTED is ignored, and returning false leaves
     * each message to the Handler.
     */
    private Handler.Callback joinCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == WiFiClient.SUCCESSFULLY_JOINED) // Joined
                {
                    SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // Same cleaning as on the host: only letters and digits are kept, and the name
                    // is stored only after a join is confirmed.
                    String name = et_player_name.getText().toString().trim();
                    char[] str = name.toCharArray();
                    name = "";
                    for (char c : str) {
                        if (Character.isLetter(c) || Character.isDigit(c)) {
                            name += c;
                        }
                    }
                    edit.putString("player_name", name);
                    edit.commit();

                    txt_waiting.setVisibility(View.VISIBLE);
                    String text = msg.obj.toString();
                    // msg.obj must contain at least one "~" and the second field is the player
                    // label; for example "a~PLAYER_2" shows "You are PLAYER_2". Without a "~",
                    // arr[1] throws ArrayIndexOutOfBoundsException.
                    String[] arr = text.split("~");
                    String strPlayer = arr[1];
                    txt_waiting.setText("Game Joined !\n\nYou are " + strPlayer + "\n\nWaiting for the Game to Start...");
                    // Refresh stays hidden while joined. onBackPressed makes it visible again
                    // after leaving the game.
                    btnRefresh.setVisibility(View.GONE);
                } else if (msg.what == WiFiClient.FAILED_TO_JOIN) // Join Failed
                {
                    txt_waiting.setVisibility(View.GONE);
                    Toast.makeText(JoinWiFiMultiplayer.this, "Failed to Join the Game !", Toast.LENGTH_SHORT).show();
                } else if (msg.what == WiFiClient.SERVER_DISCONNECTED) // Game Dismissed
                {
                    txt_waiting.setVisibility(View.GONE);
                    Toast.makeText(JoinWiFiMultiplayer.this, "Game Dismissed !", Toast.LENGTH_SHORT).show();
                } else if (msg.what == WiFiClient.GAME_STARTED)
                {

                } else if (msg.what == WiFiClient.VERSION_MISMATCH) // Different Game Versions
                {
                    txt_waiting.setVisibility(View.GONE);
                    // When arg1 is less than arg2, the host is reported as older: arg1 3 and arg2
                    // 5 gives the host message. Equal or greater values report this device as
                    // older.
                    if (msg.arg1 < msg.arg2)
                        MessageBox.Show(JoinWiFiMultiplayer.this, "The host is on an older version of game. Please update the game on host device and try again.", "Game Versions Mismatched !", null);
                    else
                        MessageBox.Show(JoinWiFiMultiplayer.this, "This phone/tablet is on an older version of game. Please update this phone/tablet and try again.", "Game Versions Mismatched !", null);
                }
            }
            return false;
        }
    };
}
