/*
 * Shows the online multiplayer options screen. When a network is present, it starts Play Games
 * sign-in through the base activity's game helper and also connects its own GoogleApiClient. Views
 * are sized from DynamicUIHandler values. The sign-in label tvGoogleSignIn, the sign-out row and
 * tvSignedInAs switch between "signing in", "tap to sign in" and "signed in" states; the client
 * callbacks, the helper callbacks, signInClickListener and the sign-out button all drive them. The
 * player name and gold share the "sound" preferences file with the sound switch. onClick cleans
 * and saves the name, and Quick Game opens QuickGameSelectionScreen only with at least 500 gold
 * and a non-empty name.
 */
package com.sellero.teendopanch.onlinemultiplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.sellero.teendopanch.DynamicUIHandler;
import com.sellero.teendopanch.GameSoundManager;
import com.sellero.teendopanch.HomeScreen;
import com.sellero.teendopanch.MessageBox;
import com.sellero.teendopanch.R;
import com.sellero.teendopanch.basegameutils.BaseGameActivity;
import com.sellero.teendopanch.basegameutils.BaseGameUtils;

import java.util.Locale;

/**
 * Implements the connection callbacks for mGoogleApiClient and also receives onSignInSucceeded and
 * onSignInFailed from the base activity's helper, so two separate sign-in paths update the same
 * views.
 */
public class OnlineMultiplayerOptions extends BaseGameActivity
        implements View.OnClickListener,GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    GoogleApiClient mGoogleApiClient;
    /**
     * Set while a resolution started by onConnectionFailed runs, so further failures return early
     * instead of launching another; cleared only when resolveConnectionFailure reports it could
     * not start one.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Turned off by the first failure that launches a resolution, so automatic resolution happens
     * at most once; later failures resolve only if mSignInClicked is set.
     */
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;
    /**
     * Request code handed to BaseGameUtils.resolveConnectionFailure to tag the sign-in resolution
     * it starts.
     */
    private static int RC_SIGN_IN = 9001;

    Button btnQuickGame,btnInvitePlayers,btnSignOut;
    TextView tvQuickGameInstruction,tvInvitePlayersInstruction,tvGoogleSignIn,txt_player_name,tvGold,tvGold1,tvSignedInAs;
    EditText et_player_name;
    LinearLayout llGold,llSignOut;
    ImageView ivCoin,ivCoin1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initialize a new instance of the Play Games Client
        mGoogleApiClient =new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        setContentView(R.layout.activity_online_multiplayer_options);

        btnQuickGame = (Button)findViewById(R.id.btnQuickGame);
        btnInvitePlayers = (Button) findViewById(R.id.btnInvitePlayers);
        btnSignOut = (Button) findViewById(R.id.btnSignOut);
        tvQuickGameInstruction = (TextView)findViewById(R.id.tvQuickGameInstruction);
        tvInvitePlayersInstruction = (TextView)findViewById(R.id.tvInvitePlayersInstruction);
        tvGoogleSignIn = (TextView)findViewById(R.id.tvGoogleSignIn);
        txt_player_name = (TextView)findViewById(R.id.txt_player_name);
        tvGold = (TextView)findViewById(R.id.tvGold);
        tvGold1 = (TextView)findViewById(R.id.tvGold1);
        tvSignedInAs = (TextView)findViewById(R.id.tvSignedInAs);
        et_player_name = (EditText) findViewById(R.id.et_player_name);
        llGold = (LinearLayout)findViewById(R.id.llGold);
        llSignOut = (LinearLayout)findViewById(R.id.llSignOut);
        ivCoin = (ImageView)findViewById(R.id.ivCoin);
        ivCoin1 = (ImageView)findViewById(R.id.ivCoin1);

        // Clearing the transformation method drops any style-applied transformation such as all
        // caps, so the labels show as written.
        btnQuickGame.setTransformationMethod(null);
        btnInvitePlayers.setTransformationMethod(null);
        btnSignOut.setTransformationMethod(null);

        // Every size is a multiple of one device-dependent base size from DynamicUIHandler, so the
        // screen scales together: buttons and the name field use 1.5x, other labels 1.2x or 1x.
        btnQuickGame.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        btnInvitePlayers.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        btnSignOut.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        txt_player_name.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.2f);
        tvSignedInAs.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.2f);
        et_player_name.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        tvQuickGameInstruction.setTextSize(DynamicUIHandler.GetDefaultTextSize(this));
        tvInvitePlayersInstruction.setTextSize(DynamicUIHandler.GetDefaultTextSize(this));
        tvGoogleSignIn.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        tvGold.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.0f);
        tvGold1.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.0f);

        // The coin icons are square at 70% of the header image size, truncated to whole pixels by
        // the int cast; a size of 100 gives 70 by 70.
        ivCoin.getLayoutParams().width = (int)(DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);
        ivCoin.getLayoutParams().height = (int)(DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);

        ivCoin1.getLayoutParams().width = (int)(DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);
        ivCoin1.getLayoutParams().height = (int)(DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);

        tvGoogleSignIn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN moves focus to the label; returning false leaves the touch
                // unconsumed, so the click listener attached later still receives the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    tvGoogleSignIn.requestFocus();
                }
                return false;
            }
        });

        // Starts in the signing-in state because sign-in begins below; the callbacks later replace
        // this text with the tap or signed-in message.
        tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>Signing In. Please Wait..."));

        Typeface tf = Typeface.createFromAsset(getAssets(), "ZnikomitSC.otf");
        btnQuickGame.setTypeface(tf, Typeface.BOLD);
        btnInvitePlayers.setTypeface(tf, Typeface.BOLD);
        btnSignOut.setTypeface(tf, Typeface.BOLD);
        txt_player_name.setTypeface(tf, Typeface.BOLD);
        tvSignedInAs.setTypeface(tf, Typeface.BOLD);
        et_player_name.setTypeface(tf, Typeface.BOLD);

        btnQuickGame.setOnClickListener(this);
        btnInvitePlayers.setOnClickListener(this);
        btnSignOut.setOnClickListener(this);

        if(Is_Network_Available(this))
        {
            // Limits the helper to one automatic attempt, starts the helper's sign-in, and also
            // connects mGoogleApiClient, whose own callbacks update the label separately.
            getGameHelper().setMaxAutoSignInAttempts(1);
            getGameHelper().beginUserInitiatedSignIn();
            mGoogleApiClient.connect();
        }
        else
        {
            // onBackPressed starts HomeScreen and finishes this activity, but finish() does not
            // end onCreate, so the preference and listener setup below still runs.
            Toast.makeText(this,"Please check your internet connection!",Toast.LENGTH_SHORT).show();
            onBackPressed();
        }

        // The "sound" preferences file also holds player_name and gold.
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        // An empty default leaves the name field blank on first use.
        String player_name = sp.getString("player_name", "");
        et_player_name.setText(player_name);

        llGold.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Shows the exact gold with thousands separators, while tvGold shows the
                    // abbreviated form; the value is read at tap time, so it is current.
                    MessageBox.Show(OnlineMultiplayerOptions.this,"Tip: Earn gold by playing offline (single player, wifi multiplayer).","You Have: "+getCommaSeparatedValue(getSavedGold())+" Gold",null);
                }
            });
    }

    /**
     * Abbreviates gold for tvGold. Values below 1000 show as the plain number; larger values show
     * thousands, millions or billions with two decimals in the device locale. For example, 1500
     * gives "1.50 K" and 2345678 gives "2.35 M", with a comma as the decimal mark in some locales.
     */
    private String goldIntToString(long gold)
    {
        String strGold = "";

        if (gold < 1000)
        {
            strGold = ""+gold;
        }
        else if (gold < 1000000)
        {
            double fValue = gold/1000.0;
            strGold = String.format(Locale.getDefault(), "%.2f K",fValue);
        }
        else if (gold < 1000000000)
        {
            double fValue = gold/1000.0/1000.0;
            strGold = String.format(Locale.getDefault(), "%.2f M",fValue);
        }
        else
        {
            double fValue = gold/1000.0/1000.0/1000.0;
            strGold = String.format(Locale.getDefault(), "%.2f B",fValue);
        }

        return strGold;
    }

    /**
     * Builds the digit string right to left and inserts a comma after every third digit unless
     * that digit is the leftmost. So 1234567 becomes "1,234,567", and 123456 becomes "123,456"
     * with no leading comma thanks to the i > 0 check.
     */
    private String getCommaSeparatedValue(long value)
    {
        String strValue ="";
        String strTemp=""+value;
        char[] characters = strTemp.toCharArray();
        int temp=0;
        char chr;
        for (int i = characters.length-1; i>=0; i--)
        {
            chr=characters[i];
            strValue =chr+strValue;
            temp++;

            if(temp==3 && i>0)
            {
                temp=0;
                strValue=","+strValue;
            }
        }
        return strValue;
    }

    private long getSavedGold()
    {
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);

        // Defaults to 0 when no gold was ever saved, which fails the 500-gold check in onClick.
        return sp.getLong("gold", 0);
    }

    /**
     * Shows the sign-in label at once. A resolution is launched only if none is already running
     * and either auto start is still on or the sign-in was clicked.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.v("onConnectionFailed","onConnectionFailed");
        tvGoogleSignIn.setVisibility(View.VISIBLE);
        tvSignedInAs.setVisibility(View.GONE);

        if (mResolvingConnectionFailure)
        {
            // already resolving
            return;
        }

        // if the sign-in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInFlow)
        {
            // Both triggers are consumed and the resolving flag is set before resolution starts,
            // so this branch runs once per trigger.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            // Switches the label and its listener to the tap-to-sign-in state, so a helper sign-in
            // can be started from the label while resolution runs.
            tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>Tap Here to Sign In !"));
            tvGoogleSignIn.setOnClickListener(signInClickListener);

            // Attempt to resolve the connection failure using BaseGameUtils.
            if (!BaseGameUtils.resolveConnectionFailure(this,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, getString(R.string.signin_other_error)))
            {
                // No resolution could be started, so the flag is cleared to let a later failure
                // try again.
                mResolvingConnectionFailure = false;
            }
        }
    }

    /**
     * Once the client connects, the label loses its listener and is hidden and the sign-out row is
     * shown; unlike onSignInSucceeded, tvSignedInAs is left unchanged.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log.v("Connected","Connected");

        tvGoogleSignIn.setOnClickListener(null);
        tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>You Are Already Signed In !"));

        llSignOut.setVisibility(View.VISIBLE);
        tvGoogleSignIn.setVisibility(View.GONE);
    }

    /**
     * Returns the screen to the tap-to-sign-in state, like onSignInFailed but without hiding the
     * sign-out row.
     */
    @Override
    public void onConnectionSuspended(int i)
    {
        Log.v("onConnectionSuspended","onConnectionSuspended");
        tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>Tap Here to Sign In !"));
        tvGoogleSignIn.setOnClickListener(signInClickListener);
        tvGoogleSignIn.setVisibility(View.VISIBLE);
        tvSignedInAs.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Background sound is restarted on each resume if the preference allows and stopped in
        // onPause.
        initializeSounds();

        // Gold is re-read on every resume, so changes saved while another screen was in front show
        // on return.
        tvGold.setText(goldIntToString(getSavedGold()));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        GameSoundManager.stopBackgroundSound();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // onCreate connected the client.
        mGoogleApiClient.disconnect();
    }

    /**
     * Reads the "background" switch from the shared "sound" file; it counts as on when it was
     * never saved.
     */
    public void initializeSounds()
    {
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        boolean bPlaySound = sp.getBoolean("background", true);

        if(bPlaySound)
        {
            GameSoundManager.startBackgroundSound1(this);
        }
    }

    /**
     * Every button first cleans and saves the typed name, then acts on the tapped view.
     */
    @Override
    public void onClick(View v)
    {
        SharedPreferences prefs = getSharedPreferences("sound", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        // Trimming first means leading and trailing spaces are dropped without counting as special
        // characters.
        String username = et_player_name.getText().toString().trim();

        char[] chars=username.toCharArray();
        boolean special_chars_in_name = false;
        String name_without_special_chars = "";

        // Keeps Unicode letters and digits, drops everything else, and records whether anything
        // was dropped; "Ace 7!" becomes "Ace7" with the flag set.
        for(char ch:chars)
        {
            if(Character.isLetter(ch) || Character.isDigit(ch))
            {
                name_without_special_chars += ch;
            }
            else
            {
                special_chars_in_name = true;
            }
        }

        // The cleaned name is saved even when the checks below fail; commit writes synchronously,
        // before the next screen starts.
        ed.putString("player_name", name_without_special_chars);
        ed.commit();

        if(v.getId() == R.id.btnQuickGame)
        {
            // Gold is checked before the name, so with under 500 gold no name error is shown.
            if(getSavedGold()<500)
            {
                MessageBox.Show(this,"You don't have enough gold coins to play online. Play offline to earn more gold and come back later.","Out of Gold !",null);
            }
            else if(name_without_special_chars.length() == 0)
            {
                // An empty result with the flag set means everything typed was dropped, hence the
                // letters-only message; otherwise the field was empty.
                if(special_chars_in_name)
                {
                    et_player_name.setError("Enter Letters Only");
                    Toast.makeText(this,"Enter Your Name with Letters Only",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    et_player_name.setError("Enter Your Name Here");
                    Toast.makeText(this,"Enter Your Name",Toast.LENGTH_SHORT).show();
                }

                et_player_name.requestFocus();
            }
            else
            {
                // Clears any earlier error before opening QuickGameSelectionScreen; finish removes
                // this screen, and that screen's back button starts a new instance of it.
                et_player_name.setError(null);
                Intent intent = new Intent(getApplicationContext(), QuickGameSelectionScreen.class);
                startActivity(intent);
                finish();
            }
        }
        else if(v.getId() == R.id.btnInvitePlayers)
        {
            // invite players has no action here
        }
        else if(v.getId() == R.id.btnSignOut)
        {
            // Sign-out needs a network; without one the signed-in UI stays and only a toast is
            // shown.
            if(Is_Network_Available(this))
            {
                signOut();

                // After signOut, the views are reset by hand to the tap-to-sign-in state.
                tvSignedInAs.setVisibility(View.GONE);
                llSignOut.setVisibility(View.GONE);
                tvGoogleSignIn.setVisibility(View.VISIBLE);
                tvGoogleSignIn.setOnClickListener(signInClickListener);
                tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>Tap Here to Sign In !"));
            }
            else
            {
                Toast.makeText(this,"No Internet Connection !",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true as soon as any network listed by ConnectivityManager is CONNECTED. It returns
     * false when the service or its list is null, or when nothing is connected.
     */
    public static boolean Is_Network_Available(Context context)
    {
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null)
        {
            NetworkInfo[] inf=cm.getAllNetworkInfo();
            if(inf!=null)
                for(int i=0;i<inf.length;i++)
                {
                    if(inf[i].getState()== NetworkInfo.State.CONNECTED)
                        return true;
                }
        }

        return false;
    }

    @Override
    public void onSignInFailed()
    {
        Log.v("onSignInFailed","onSignInFailed");
        // The label offers a new sign-in. onSignInSucceeded changes visibility only.
        llSignOut.setVisibility(View.GONE);
        tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>Tap Here to Sign In !"));
        tvGoogleSignIn.setOnClickListener(signInClickListener);
        tvGoogleSignIn.setVisibility(View.VISIBLE);
        tvSignedInAs.setVisibility(View.GONE);
    }

    @Override
    public void onSignInSucceeded()
    {
        Log.v("onSignInSucceeded","onSignInSucceeded");
        llSignOut.setVisibility(View.VISIBLE);
        tvGoogleSignIn.setVisibility(View.GONE);
        tvSignedInAs.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches itself first, so taps while "Please Wait" shows start no further sign-in attempts.
     * onConnectionFailed, onConnectionSuspended, onSignInFailed and sign-out reattach it.
     */
    private View.OnClickListener signInClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tvGoogleSignIn.setOnClickListener(null);
                tvGoogleSignIn.setText(Html.fromHtml("Google Sign In<br><small>You must be signed in to be able to play online-multiplayer</small><br><br><br><br>Signing In. Please Wait..."));
                // Starts sign-in through the game helper, whose result arrives in
                // onSignInSucceeded or onSignInFailed.
                getGameHelper().beginUserInitiatedSignIn();
            }
        };

    /**
     * Back always starts HomeScreen and finishes this screen, instead of returning to whatever is
     * below it on the back stack.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
        startActivity(intent);
        finish();
    }
}
