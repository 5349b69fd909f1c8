/*
 * Runs the game's home screen: it sizes and styles the views, toggles the music, vibration and
 * effect settings, starts single-player play, shares the store link, opens the store page and runs
 * a lucky wheel that pays gold. The gold balance, the last free-spin time and the three toggles
 * all live in the private preferences file "sound", which each reader and writer opens afresh and
 * writes with commit. A spin has two phases: the first press starts a fast looping rotation, and
 * the next press replaces it with a five-second decelerating rotation whose end picks the prize,
 * credits it and reconnects to Play Games. Each resume builds a new Play Games client that submits
 * the stored gold to the richest leaderboard on connect. The leaderboard itself opens only when
 * the leaderboard icon started that connection. While the screen is not paused, a
 * self-rescheduling one-second timer keeps the free-spin countdown and the wheel button label
 * current.
 */
package com.sellero.teendopanch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.sellero.teendopanch.basegameutils.BaseGameUtils;
import com.sellero.teendopanch.singleplayer.SinglePlayerGameplay;

import java.util.Locale;
import java.util.Random;

/**
 * Activity that is its own click listener for most views and its own Play Games connection
 * callbacks, so onClick dispatches on the view id and each branch returns at once.
 */
public class HomeScreen extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    TextView txt_title, tvEffects, tvVibrate, tvMusic, tvGold, tvSpinWinGold, tvNextSpinIn, tvShare, tvRateUs, tvLuckyWheel;
    ImageView iv_vibrate, iv_mute, iv_mute_effects, ivShare, ivRateUs, ivSpin, ivCoin, ivSpinWinCoin, ivWheel, ivWheelPointer, ivLeaderboard;
    Button btn_startgame, btnSpinWheel;
    /**
     * Overlay that holds the wheel; the spin icon shows it and the back button hides it again.
     */
    RelativeLayout rlSpinWheel;
    LinearLayout llGold;

    /**
     * Time of the last back press that only showed the exit toast; a second press within 2000 ms
     * of it leaves the screen.
     */
    private long back_pressed;
    /**
     * True from the first spin press until the decelerating animation ends; it makes the wheel
     * button act as Stop and stops the countdown tick from rewriting the button label.
     */
    private boolean isWheelSpinning = false;
    /**
     * Set just before each spin starts: true means the spin is free and records its time, false
     * means 500 is taken off the prize when it is credited.
     */
    private boolean isFreeSpin = true;
    /**
     * The wheel's current animation, kept so that the stop step can cancel the fast loop before it
     * starts the slowdown.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Set in onPause and cleared in onResume; the countdown timer stops scheduling further ticks
     * once it sees true.
     */
    private boolean paused = false;
    /**
     * Final resting angle in degrees, chosen by the stop step and read by its end handler to pick
     * the prize.
     */
    private int wheelRotation = 0;

    /**
     * Builds the screen once: sizes, fonts, listeners, the initial wheel button label and the
     * endless spin-icon animation. Settings, gold text, the countdown and the Play Games
     * connection are left to onResume, which runs after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar has to be removed before setContentView adds content, which is why this
        // call comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home_screen);

        btn_startgame = (Button) findViewById(R.id.btn_startgame);
        ivShare = (ImageView) findViewById(R.id.ivShare);
        ivSpin = (ImageView) findViewById(R.id.ivSpin);
        ivRateUs = (ImageView) findViewById(R.id.ivRateUs);
        txt_title = (TextView) findViewById(R.id.txt_title);
        tvVibrate = (TextView) findViewById(R.id.tvVibrate);
        tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvEffects = (TextView) findViewById(R.id.tvEffects);
        tvGold = (TextView) findViewById(R.id.tvGold);
        tvSpinWinGold = (TextView) findViewById(R.id.tvSpinWinGold);
        tvNextSpinIn = (TextView) findViewById(R.id.tvNextSpinIn);
        tvShare = (TextView) findViewById(R.id.tvShare);
        tvRateUs = (TextView) findViewById(R.id.tvRateUs);
        tvLuckyWheel = (TextView) findViewById(R.id.tvLuckyWheel);
        iv_vibrate = (ImageView) findViewById(R.id.iv_vibrate);
        iv_mute = (ImageView) findViewById(R.id.iv_mute);
        iv_mute_effects = (ImageView) findViewById(R.id.iv_mute_effects);
        ivCoin = (ImageView) findViewById(R.id.ivCoin);
        ivSpinWinCoin = (ImageView) findViewById(R.id.ivSpinWinCoin);
        ivWheel = (ImageView) findViewById(R.id.ivWheel);
        ivWheelPointer = (ImageView) findViewById(R.id.ivWheelPointer);
        ivLeaderboard = (ImageView) findViewById(R.id.ivLeaderboard);
        btnSpinWheel = (Button) findViewById(R.id.btnSpinWheel);
        rlSpinWheel = (RelativeLayout) findViewById(R.id.rlSpinWheel);
        llGold = (LinearLayout) findViewById(R.id.llGold);

        // A null transformation turns off the button's default all-caps transformation, so the
        // labels show exactly as written.
        btn_startgame.setTransformationMethod(null);
        btnSpinWheel.setTransformationMethod(null);

        // Sizes are written into the existing layout params before the first layout pass. The
        // start button becomes a square half the screen width, the header icons take
        // DynamicUIHandler's header image size, and the coin, share, rate, spin and leaderboard
        // icons are fixed multiples of that size.
        btn_startgame.getLayoutParams().width = (int) (DynamicUIHandler.GetScreenWidth(this) * 0.50f);
        btn_startgame.getLayoutParams().height = (int) (DynamicUIHandler.GetScreenWidth(this) * 0.50f);
        iv_vibrate.getLayoutParams().width = DynamicUIHandler.GetHeaderImageSize(this);
        iv_vibrate.getLayoutParams().height = DynamicUIHandler.GetHeaderImageSize(this);
        iv_mute.getLayoutParams().width = DynamicUIHandler.GetHeaderImageSize(this);
        iv_mute.getLayoutParams().height = DynamicUIHandler.GetHeaderImageSize(this);
        iv_mute_effects.getLayoutParams().width = DynamicUIHandler.GetHeaderImageSize(this);
        iv_mute_effects.getLayoutParams().height = DynamicUIHandler.GetHeaderImageSize(this);
        ivCoin.getLayoutParams().width = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);
        ivCoin.getLayoutParams().height = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);
        ivSpinWinCoin.getLayoutParams().width = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 1.0f);
        ivSpinWinCoin.getLayoutParams().height = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 1.0f);
        // Wheel and pointer are both squares 80% of the screen width, so the pointer image matches
        // the wheel's bounds.
        ivWheel.getLayoutParams().width = (int) (DynamicUIHandler.GetScreenWidth(this) * 0.8f);
        ivWheel.getLayoutParams().height = (int) (DynamicUIHandler.GetScreenWidth(this) * 0.8f);
        ivShare.getLayoutParams().height = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);
        ivRateUs.getLayoutParams().height = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 0.7f);
        ivSpin.getLayoutParams().height = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 1.5f);
        ivWheelPointer.getLayoutParams().width = (int) (DynamicUIHandler.GetScreenWidth(this) * 0.8f);
        ivWheelPointer.getLayoutParams().height = (int) (DynamicUIHandler.GetScreenWidth(this) * 0.8f);
        ivLeaderboard.getLayoutParams().width = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 1.8f);
        ivLeaderboard.getLayoutParams().height = (int) (DynamicUIHandler.GetHeaderImageSize(this) * 1.3f);

        // Text sizes are multiples of DynamicUIHandler's default size, from 0.8 for the share and
        // rate captions up to 3 for the title.
        btn_startgame.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.3f);
        txt_title.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 3.00f);
        tvVibrate.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.00f);
        tvMusic.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.00f);
        tvEffects.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.00f);
        tvGold.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.00f);
        tvSpinWinGold.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.3f);
        tvNextSpinIn.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.00f);
        tvShare.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 0.80f);
        tvRateUs.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 0.80f);
        tvLuckyWheel.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.00f);
        btnSpinWheel.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) * 1.3f);

        // Puts the app name on two lines by turning the space before "Panch" into a newline; a
        // name without " Panch" is left unchanged.
        txt_title.setText(this.getString(R.string.app_name).replace(" Panch", "\nPanch"));
        Typeface MyFont1 = Typeface.createFromAsset(this.getAssets(), "FutureTimeSplitters.otf");
        txt_title.setTypeface(MyFont1);
        Typeface MyFont2 = Typeface.createFromAsset(this.getAssets(), "ZnikomitSC.otf");
        btn_startgame.setTypeface(MyFont2, Typeface.BOLD);
        btn_startgame.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        ivRateUs.setOnClickListener(this);
        ivSpin.setOnClickListener(this);
        iv_vibrate.setOnClickListener(this);
        iv_mute.setOnClickListener(this);
        iv_mute_effects.setOnClickListener(this);
        ivLeaderboard.setOnClickListener(this);
        btnSpinWheel.setOnClickListener(this);
        // The gold panel's dialog shows the exact balance with thousands separators, while tvGold
        // itself shows the shortened K/M/B form.
        llGold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageBox.Show(HomeScreen.this, "Tip: Earn gold by playing offline (single player, wifi multiplayer).", "You Have: " + getCommaSeparatedValue(getSavedGold()) + " Gold", null);
            }
        });

        // 10800000 ms is 3 hours (10800000 / 1000 / 60 / 60 = 3); once that much time has passed
        // since the last free spin, the next spin is free. With no stored time, the default 0
        // makes the elapsed time huge, so the first spin ever is free.
        long lastSpinAt = getLastSpinAt();
        if ((System.currentTimeMillis() - lastSpinAt) > 10800000) {
            btnSpinWheel.setText("Free Spin");
        } else {
            btnSpinWheel.setText("Spin (-500 Gold)");
        }

        // The spin icon turns once every 10 s without end, at a steady rate because of the linear
        // interpolator, about its own centre because of the 0.5/0.5 self-relative pivot.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(10000);
        ivSpin.startAnimation(anim);
    }

    /**
     * Reads the balance, adds the signed amount and writes it back with commit, which saves before
     * returning; a negative amount lowers the balance, as the net result of a losing paid spin
     * does.
     */
    private void addGold(long gold) {
        SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
        long goldBalance = mSharedPreferences.getLong("gold", 0);
        SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
        mSharedPreferenceseditor.putLong("gold", (goldBalance + gold));
        mSharedPreferenceseditor.commit();
    }

    /**
     * Shortens a balance for tvGold: below 1000 it is printed as is, otherwise it is divided down
     * to K, M or B with two decimals in the default locale. For example 1500 gives "1.50 K" and
     * 1234567 gives "1.23 M", while 2000 first gives "2.00 K", which the replace turns into "2 K".
     */
    private String goldIntToString(long gold) {
        String res = "";
        if (gold < 1000) {
            res = "" + gold;
        } else if (gold < 1000000) {
            double resd = (((double) gold) / 1000.00);
            res = String.format(Locale.getDefault(), "%.2f K", resd);
        } else if (gold < 1000000000) {
            double resd = (((double) gold) / 1000.00 / 1000.00);
            res = String.format(Locale.getDefault(), "%.2f M", resd);
        } else {
            double resd = (((double) gold) / 1000.00 / 1000.00 / 1000.00);
            res = String.format(Locale.getDefault(), "%.2f B", resd);
        }
        return res.replace(".00", "");
    }

    /**
     * Builds the string from the right and adds a comma after each third digit unless that digit
     * is the first. For 1234567 the result grows as "567", ",567", "234,567", ",234,567" and then
     * "1,234,567"; 123 gets no comma, because i is already 0 when step reaches 3.
     */
    private String getCommaSeparatedValue(long gold) {
        String res = gold + "";
        char[] chars = res.toCharArray();
        String s = "";
        int step = 0;
        // Walk from the last digit, inserting a comma before every group of three
        for (int i = chars.length - 1; i >= 0; i--) {
            s = chars[i] + s;
            step++;
            if (step == 3 && i > 0) {
                step = 0;
                s = "," + s;
            }
        }
        return s;
    }

    /**
     * Stored balance, or 0 before any gold has been saved.
     */
    private long getSavedGold() {
        SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
        long goldBalance = mSharedPreferences.getLong("gold", 0);
        return goldBalance;
    }

    /**
     * Time in ms of the last free spin, or 0 if none has been recorded.
     */
    private long getLastSpinAt() {
        SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
        long lastSpinAt = mSharedPreferences.getLong("last_spin", 0);
        return lastSpinAt;
    }

    /**
     * Records the current time as the last free spin. Only the end of a free spin calls it, so
     * paid spins don't restart the 3-hour wait.
     */
    private void updateLastSpinAt() {
        SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
        SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
        mSharedPreferenceseditor.putLong("last_spin", System.currentTimeMillis());
        mSharedPreferenceseditor.commit();
    }

    /**
     * Brings the three toggle icons in line with the stored settings, each defaulting to on when
     * unset, and starts or stops the background music to match. onResume calls it because onPause
     * stops the music.
     */
    public void initializeSounds() {
        SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
        if (mSharedPreferences.getBoolean("background", true)) {
            iv_mute.setImageResource(R.drawable.ic_volume_unmuted);
            startSound();
        } else {
            stopSound();
            iv_mute.setImageResource(R.drawable.ic_volume_muted);
        }

        if (mSharedPreferences.getBoolean("vibrate", true)) {
            iv_vibrate.setImageResource(R.drawable.ic_vibrate_on);
        } else {
            iv_vibrate.setImageResource(R.drawable.ic_vibrate_off);
        }

        if (mSharedPreferences.getBoolean("effects", true)) {
            iv_mute_effects.setImageResource(R.drawable.ic_volume_unmuted);
        } else {
            iv_mute_effects.setImageResource(R.drawable.ic_volume_muted);
        }
    }

    public void startSound() {
        GameSoundManager.startBackgroundSound1(this);
    }

    public void stopSound() {
        GameSoundManager.stopBackgroundSound();
    }

    @Override
    public void onClick(View view) {
        // Each toggle reads its current value with a default of true, writes the opposite and
        // swaps the icon, so a setting that was never stored turns off on the first tap.
        if (view.getId() == R.id.iv_vibrate) {
            SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
            if (mSharedPreferences.getBoolean("vibrate", true)) {
                SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
                mSharedPreferenceseditor.putBoolean("vibrate", false);
                mSharedPreferenceseditor.commit();
                iv_vibrate.setImageResource(R.drawable.ic_vibrate_off);
            } else {
                SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
                mSharedPreferenceseditor.putBoolean("vibrate", true);
                mSharedPreferenceseditor.commit();
                iv_vibrate.setImageResource(R.drawable.ic_vibrate_on);
            }
            return;
        }

        // Unlike the other two toggles, this one also starts or stops playback right away.
        if (view.getId() == R.id.iv_mute) {
            SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
            if (mSharedPreferences.getBoolean("background", true)) {
                SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
                mSharedPreferenceseditor.putBoolean("background", false);
                mSharedPreferenceseditor.commit();
                iv_mute.setImageResource(R.drawable.ic_volume_muted);
                stopSound();
            } else {
                SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
                mSharedPreferenceseditor.putBoolean("background", true);
                mSharedPreferenceseditor.commit();
                iv_mute.setImageResource(R.drawable.ic_volume_unmuted);
                startSound();
            }
            return;
        }

        if (view.getId() == R.id.iv_mute_effects) {
            SharedPreferences mSharedPreferences = getSharedPreferences("sound", MODE_PRIVATE);
            if (mSharedPreferences.getBoolean("effects", true)) {
                SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
                mSharedPreferenceseditor.putBoolean("effects", false);
                mSharedPreferenceseditor.commit();
                iv_mute_effects.setImageResource(R.drawable.ic_volume_muted);
            } else {
                SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
                mSharedPreferenceseditor.putBoolean("effects", true);
                mSharedPreferenceseditor.commit();
                iv_mute_effects.setImageResource(R.drawable.ic_volume_unmuted);
            }
            return;
        }

        // finish() takes this home screen off the back stack once the game starts.
        if (view.getId() == R.id.btn_startgame) {
            Intent i = new Intent(getApplicationContext(), SinglePlayerGameplay.class);
            startActivity(i);
            finish();
            return;
        }

        // The shared text is the store listing link built from this app's package name.
        // FLAG_ACTIVITY_NEW_TASK starts the receiving app in its own task.
        if (view.getId() == R.id.ivShare) {
            String shareBody = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Ashta Chamma (Open it in Google Play Store to Download the Application)");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(sharingIntent);
            return;
        }

        if (view.getId() == R.id.ivRateUs) {
            // Starting an intent that no installed app can receive throws
            // ActivityNotFoundException, which is why the query below comes first; when it finds
            // nothing, the tap does nothing.
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Only open the store if an app can handle the market link
            if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                startActivity(goToMarket);
            }
            return;
        }

        // The flag tells onConnected to open the leaderboard and lets onConnectionFailed try to
        // resolve sign-in. Building a new client makes onConnected run again even if the resumed
        // client is already connected.
        if (view.getId() == R.id.ivLeaderboard) {
            viewLeaderboard = true;
            initializeGoogleAPIClient();
            return;
        }

        // Only shows the wheel overlay; the spin itself starts from btnSpinWheel.
        if (view.getId() == R.id.ivSpin) {
            rlSpinWheel.setVisibility(View.VISIBLE);
            return;
        }

        // While the wheel spins, this button acts as Stop. Otherwise a spin within 3 hours of the
        // last free one needs at least 500 gold and a confirmation, and a later spin is free. No
        // gold is taken at confirmation: the 500 comes off the prize when the spin ends.
        if (view.getId() == R.id.btnSpinWheel) {
            if (isWheelSpinning) {
                stopSpinningWheel();
            } else {
                long lastSpinAt = getLastSpinAt();
                if ((System.currentTimeMillis() - lastSpinAt) < 10800000) {
                    if (getSavedGold() < 500) {
                        Toast.makeText(this, "Not Enough Gold", Toast.LENGTH_SHORT).show();
                    } else {
                        MessageBox.Show(this, "Spinning the wheel will cost 500 gold.<br><br>Do you want to continue?", "", 2, new Runnable() {
                            @Override
                            public void run() {
                                // Marking the spin as paid makes the end handler subtract 500 from
                                // the prize and leave the last free-spin time untouched.
                                isFreeSpin = false;
                                Toast.makeText(HomeScreen.this, "500 Gold Spent", Toast.LENGTH_SHORT).show();
                                startSpinningWheel();
                            }
                        }, null);
                    }
                } else {
                    isFreeSpin = true;
                    startSpinningWheel();
                }
            }
            return;
        }
    }

    /**
     * First phase: one full turn every 100 ms, repeated until stopSpinningWheel replaces it. The
     * loop has no listener, so it never credits a prize, and the win display is reset to 0.
     */
    private void startSpinningWheel() {
        isWheelSpinning = true;
        btnSpinWheel.setText("Stop");
        btnSpinWheel.setBackgroundResource(R.drawable.rounded_rectangle_red);
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(100);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setAnimationListener(null);
        tvSpinWinGold.setText("0");
        ivWheel.startAnimation(rotateAnimation);
    }

    /**
     * Second phase: the button is disabled and reads Wait, so no press can interrupt the slowdown
     * or start another spin before the end handler enables it again.
     */
    private void stopSpinningWheel() {
        btnSpinWheel.setText("Wait");
        btnSpinWheel.setEnabled(false);
        btnSpinWheel.setBackgroundResource(R.drawable.rounded_rectangle_pink);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        // The end angle is a random 0–359 rounded down to a multiple of 45, plus 22, which lands
        // in the middle of one of eight 45-degree sectors; for example 130 becomes 90 and then
        // 112.
        wheelRotation = new Random().nextInt(360);
        wheelRotation -= wheelRotation % 45;
        wheelRotation += 22;
        // Runs from the view's rotation property to wheelRotation plus ten full turns (3600
        // degrees), so the 5 s decelerating animation visibly slows to its stop; fill-after keeps
        // the wheel at the end angle afterwards.
        rotateAnimation = new RotateAnimation(ivWheel.getRotation(), wheelRotation + 360 * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new DecelerateInterpolator(1.0f));
        rotateAnimation.setDuration(5000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Maps the end angle to a sector index x = (angle + 90) / 45. Traced values: 22 gives
            // 2 and 2000 gold, 112 gives 4 and 1000, 202 gives 6 and 500, 292 gives 8 and 200, and
            // 337 gives 9, which becomes -1. The odd indexes and -1 keep the default of 100.
            @Override
            public void onAnimationEnd(Animation animation) {
                isWheelSpinning = false;
                // The label goes back to the paid text, and the next countdown tick changes it to
                // Free Spin if 3 hours have passed.
                btnSpinWheel.setText("Spin (-500 Gold)");
                btnSpinWheel.setEnabled(true);
                int x = (wheelRotation + 90) / 45;
                if (x > 8) {
                    x = 8 - x;
                }
                int gold = 100;
                if (x == 0 || x == 8) {
                    gold = 200;
                } else if (x == 2) {
                    gold = 2000;
                } else if (x == 4) {
                    gold = 1000;
                } else if (x == 6) {
                    gold = 500;
                }
                // The display shows the gross prize, but a paid spin credits the prize minus 500,
                // so 2000 nets +1500 and 100 nets -400. A free spin credits the whole prize and
                // starts the 3-hour wait.
                tvSpinWinGold.setText(gold + "");
                if (!isFreeSpin) {
                    gold -= 500;
                } else {
                    updateLastSpinAt();
                }
                addGold(gold);
                // The new client's onConnected submits the updated balance to the leaderboard.
                tvGold.setText(goldIntToString(getSavedGold()));
                initializeGoogleAPIClient();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ivWheel.startAnimation(rotateAnimation);
    }

    /**
     * Posts one tick a second later on the main thread, and each tick posts the next, so the chain
     * keeps running until a scheduling check sees paused. A tick either shows the time left until
     * the next free spin or hides the countdown and labels the button Free Spin; a spinning wheel
     * or a disabled button keeps its label.
     */
    private void setNextSpinIn() {
        if (!paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long lastSpinAt = getLastSpinAt();
                    if ((System.currentTimeMillis() - lastSpinAt) < 10800000) {
                        tvNextSpinIn.setVisibility(View.VISIBLE);
                        // Remaining time split into hours, minutes and seconds; for example
                        // 3,723,000 ms left gives 1 h, 2 min and 3 s and shows "01:02:03".
                        long totalMillis = lastSpinAt + 10800000 - System.currentTimeMillis();
                        long seconds = totalMillis / 1000 % 60;
                        long minutes = totalMillis / 1000 / 60 % 60;
                        long hours = totalMillis / 1000 / 60 / 60;
                        if (!isWheelSpinning && btnSpinWheel.isEnabled()) {
                            btnSpinWheel.setText("Spin (-500 Gold)");
                        }
                        tvNextSpinIn.setText(String.format(Locale.getDefault(), "Next Free Spin In %02d:%02d:%02d", hours, minutes, seconds));
                    } else {
                        if (!isWheelSpinning) {
                            btnSpinWheel.setText("Free Spin");
                        }
                        tvNextSpinIn.setVisibility(View.INVISIBLE);
                    }
                    setNextSpinIn();
                }
            }, 1000);
        }
    }

    /**
     * The current Play Games client, replaced on each initializeGoogleAPIClient call and
     * disconnected in onPause.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Builds a new client on each call: on resume, after each spin, and on a leaderboard tap. The
     * previous client is disconnected first. Clearing the resolving flag lets the next failure be
     * handled again.
     */
    private void initializeGoogleAPIClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
        mGoogleApiClient.connect();
        mResolvingConnectionFailure = false;
    }

    /**
     * Each successful connection submits the stored balance to the richest leaderboard. The
     * leaderboard screen opens only when viewLeaderboard is set, and the flag is cleared
     * afterwards so later connections just submit. Its request code 1001 falls to the default
     * branch of onActivityResult.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("mGoogleApiClient", "onConnected() called. Sign in successful!");
        Log.d("mGoogleApiClient", "Sign-in succeeded.");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_richest), getSavedGold());
            if (viewLeaderboard) {
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_richest)), 1001);
                viewLeaderboard = false;
            }
        } else {
            viewLeaderboard = false;
        }
    }

    /**
     * Asks the same client to connect again; the outcome comes back through these same callbacks.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d("mGoogleApiClient", "onConnectionSuspended() called. Trying to reconnect.");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * mResolvingConnectionFailure blocks repeated failure handling until a new client is built or
     * the runnable passed with the error message clears it. viewLeaderboard marks that the current
     * connection attempt came from the leaderboard icon.
     */
    boolean mResolvingConnectionFailure = false;
    boolean viewLeaderboard = false;

    /**
     * Failures of the background score-submitting connections only clear the flag; only a pending
     * leaderboard request is handled. SIGN_IN_REQUIRED goes to BaseGameUtils with request code
     * 1002 and leaves viewLeaderboard set, so a successful sign-in can still open the leaderboard.
     * Any other error shows a connection message and ends the request.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("mGoogleApiClient", "onConnectionFailed() called, result: " + connectionResult);
        if (mResolvingConnectionFailure) {
            Log.d("mGoogleApiClient", "onConnectionFailed() ignoring connection failure; already resolving.");
            return;
        }

        if (viewLeaderboard) {
            // Attempt to resolve the connection failure using BaseGameUtils.
            mResolvingConnectionFailure = true;
            if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
                BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult, 1002, getString(R.string.signin_other_error));
                return;
            }
            MessageBox.SetAutoCancel(true, 3000);
            MessageBox.SetCancelable(false);
            MessageBox.Show(this, "An unknown error occurred while connecting ! Please check your internet connection and try again.", "", new Runnable() {
                @Override
                public void run() {
                    mResolvingConnectionFailure = false;
                }
            });
            viewLeaderboard = false;
        } else {
            viewLeaderboard = false;
        }
    }

    /**
     * Only the sign-in result (1002) is handled. On success, and only while the leaderboard
     * request is still pending, a new client is built one second later, and its onConnected opens
     * the leaderboard.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        switch (requestCode) {
            case 1002:
                // Attempt to reconnect
                if (responseCode == RESULT_OK) {
                    if (viewLeaderboard) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initializeGoogleAPIClient();
                            }
                        }, 1000);
                    }
                } else {
                    // Sign-in was cancelled: later connections only submit the score.
                    viewLeaderboard = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * paused is cleared before setNextSpinIn, otherwise the countdown chain would not start. The
     * sound settings and music are restored, the shortened balance is refreshed, and a new client
     * connects to submit the balance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        initializeSounds();
        tvGold.setText(goldIntToString(getSavedGold()));
        initializeGoogleAPIClient();
        setNextSpinIn();
    }

    /**
     * Setting paused ends the countdown chain at its next scheduling check, and the music stops
     * while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        stopSound();
        // onResume connects a new client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Back first closes the wheel overlay if it is showing. back_pressed starts at 0, so the first
     * press outside the overlay always shows the toast.
     */
    @Override
    public void onBackPressed() {
        if (rlSpinWheel.getVisibility() == View.VISIBLE) {
            rlSpinWheel.setVisibility(View.GONE);
        } else {
            // Exit only if back was pressed again within 2 seconds
            if (back_pressed + 2000 > System.currentTimeMillis())
                super.onBackPressed();
            else {
                Toast.makeText(getBaseContext(), "Double Tap 'Back' Button to Exit!", Toast.LENGTH_SHORT).show();
                back_pressed = System.currentTimeMillis();
            }
        }
    }
}
