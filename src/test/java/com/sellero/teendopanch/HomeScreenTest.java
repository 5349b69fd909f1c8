/*
 * Runs HomeScreen under Robolectric and checks it through its views, the "sound" preferences,
 * started intents, dialogs and toasts. Each test seeds gold and the last spin time, launches the
 * screen and advances the main looper clock, so that delayed work such as the wheel settling and
 * sign-in callbacks has run before the asserts. Private state the screen never displays is read by
 * reflection: the background MediaPlayer, the wheel angle and the games client.
 */
package com.sellero.teendopanch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.sellero.teendopanch.singleplayer.SinglePlayerGameplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Supplies media info for every data source, which Robolectric's MediaPlayer needs before
        // a track can be prepared; the hour-long duration keeps the music from ending during a
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sound", 0);
    }

    @After
    public void tearDown() {
        // MessageBox is used through static calls, so a box one test leaves open is closed here
        // before the next test runs.
        MessageBox.dismiss();
    }

    private HomeScreen start(long gold, long lastSpin) {
        // Gold and last_spin are committed before launch so the screen reads them as it is
        // created; a last_spin of 0 lies far in the past.
        prefs.edit().putLong("gold", gold).putLong("last_spin", lastSpin).commit();
        // Launches through the package's launcher intent, as a phone would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sellero.teendopanch");
        HomeScreen home = (HomeScreen) Robolectric.buildActivity(HomeScreen.class, launch).setup().get();
        idle(100);
        return home;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int image(HomeScreen home, int id) {
        // Returns the drawable resource the image was last set from, so icon swaps can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Object music() throws Exception {
        Field player = GameSoundManager.class.getDeclaredField("backgroundPlayer");
        player.setAccessible(true);
        // The field is static, so get takes null; a null result means no background player exists.
        return player.get(null);
    }

    @Test
    public void launchIntentStartsHomeScreenWithTitleAndGold() {
        HomeScreen home = start(1500, 0);
        assertEquals("Teen Do\nPanch", text(home.findViewById(R.id.txt_title)));
        // 1500 gold is shown in thousands with two decimals: 1500 / 1000 = 1.50, followed by " K".
        assertEquals("1.50 K", text(home.findViewById(R.id.tvGold)));
    }

    @Test
    public void togglesFlipTheirPrefsIconsAndMusic() throws Exception {
        HomeScreen home = start(0, 0);
        // The menu music runs at launch because the background switch defaults to on.
        assertNotNull(music());
        home.findViewById(R.id.iv_mute).performClick();
        assertFalse(prefs.getBoolean("background", true));
        assertEquals(R.drawable.ic_volume_muted, image(home, R.id.iv_mute));
        // Muting releases the background player rather than pausing it, and unmuting creates a new
        // one.
        assertNull(music());
        home.findViewById(R.id.iv_mute).performClick();
        assertTrue(prefs.getBoolean("background", false));
        assertEquals(R.drawable.ic_volume_unmuted, image(home, R.id.iv_mute));
        assertNotNull(music());

        home.findViewById(R.id.iv_mute_effects).performClick();
        assertFalse(prefs.getBoolean("effects", true));
        assertEquals(R.drawable.ic_volume_muted, image(home, R.id.iv_mute_effects));
        // The vibrate switch uses its own pair of icons, not the volume ones.
        home.findViewById(R.id.iv_vibrate).performClick();
        assertFalse(prefs.getBoolean("vibrate", true));
        assertEquals(R.drawable.ic_vibrate_off, image(home, R.id.iv_vibrate));
        home.findViewById(R.id.iv_vibrate).performClick();
        assertTrue(prefs.getBoolean("vibrate", false));
        assertEquals(R.drawable.ic_vibrate_on, image(home, R.id.iv_vibrate));
    }

    @Test
    public void goldTapShowsTheTipBox() {
        HomeScreen home = start(1500, 0);
        home.findViewById(R.id.llGold).performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        // The tip shows the exact amount with a grouping comma, while the header shows 1.50 K.
        assertEquals("You Have: 1,500 Gold", text(box.findViewById(R.id.title)));
    }

    /** Spins, stops and lets the wheel settle; returns the prize shown. */
    private int spin(HomeScreen home, Button spin) throws Exception {
        // A running spin shows Stop; the click makes the wheel settle, and the button stays
        // disabled as Wait until it has.
        assertEquals("Stop", spin.getText().toString());
        spin.performClick();
        assertEquals("Wait", spin.getText().toString());
        assertFalse(spin.isEnabled());
        Field rotation = HomeScreen.class.getDeclaredField("wheelRotation");
        rotation.setAccessible(true);
        // Maps the wheel's angle to one of eight 45-degree sectors offset by 22; for example, an
        // angle of 112 gives (112 - 22) / 45 = 2, whose prize is 1000.
        int sector = ((Integer) rotation.get(home) - 22) / 45;
        // Six seconds is taken as enough time for the wheel to stop and show its prize.
        idle(6000);
        int prize = new int[] {2000, 100, 1000, 100, 500, 100, 200, 100}[sector];
        assertEquals(String.valueOf(prize), text(home.findViewById(R.id.tvSpinWinGold)));
        assertTrue(spin.isEnabled());
        return prize;
    }

    @Test
    public void freeSpinPaysThePrizeAndStartsTheCountdown() throws Exception {
        HomeScreen home = start(0, 0);
        home.findViewById(R.id.ivSpin).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlSpinWheel).getVisibility());
        Button spin = home.findViewById(R.id.btnSpinWheel);
        assertEquals("Free Spin", spin.getText().toString());
        spin.performClick();
        int prize = spin(home, spin);
        assertEquals(prize, prefs.getLong("gold", 0));
        // A free spin stores its own time as the new last_spin, which is checked here to fall
        // within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_spin", 0) < 60000);
        idle(1000);
        // One second after the spin, the pattern accepts a countdown from 02:50:00 to 02:59:59.
        assertTrue(text(home.findViewById(R.id.tvNextSpinIn)).matches("Next Free Spin In 02:5\\d:\\d\\d"));
    }

    @Test
    public void paidSpinNeedsGoldAndAsksFirst() throws Exception {
        // A spin one hour ago (3600000 ms) leaves the button offering the paid spin instead of a
        // free one.
        HomeScreen home = start(400, System.currentTimeMillis() - 3600000);
        home.findViewById(R.id.ivSpin).performClick();
        Button spin = home.findViewById(R.id.btnSpinWheel);
        assertEquals("Spin (-500 Gold)", spin.getText().toString());
        spin.performClick();
        // With 400 gold, below the 500 cost, nothing is charged and a toast says so.
        assertEquals("Not Enough Gold", ShadowToast.getTextOfLatestToast());
        assertEquals(400, prefs.getLong("gold", 0));

        prefs.edit().putLong("gold", 1000).commit();
        spin.performClick();
        // A paid spin asks for confirmation first; pressing the dialog's positive button starts
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        int prize = spin(home, spin);
        // The cost is taken once and the prize is added: with a prize of 200, 1000 + 200 - 500 =
        // 700.
        assertEquals(1000 + prize - 500, prefs.getLong("gold", 0));
    }

    @Test
    public void shareSendsTheStoreLinkAndRateNeedsAHandler() {
        HomeScreen home = start(0, 0);
        home.findViewById(R.id.ivShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.sellero.teendopanch", share.getStringExtra(Intent.EXTRA_TEXT));

        home.findViewById(R.id.ivRateUs).performClick();
        // With no activity that can handle the market link, rate starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sellero.teendopanch"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, store);
        home.findViewById(R.id.ivRateUs).performClick();
        assertEquals(market.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void backClosesTheWheelThenNeedsADoubleTap() {
        HomeScreen home = start(0, 0);
        home.findViewById(R.id.ivSpin).performClick();
        // The first back only hides the open wheel, the second is absorbed, and only the third in
        // a row finishes the screen.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.rlSpinWheel).getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void startOpensTheGameAndFinishesHome() {
        HomeScreen home = start(0, 0);
        home.findViewById(R.id.btn_startgame).performClick();
        // Starting the game also finishes the home screen.
        assertEquals(SinglePlayerGameplay.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void leaderboardSubmitsTheGoldAndOpensTheBoard() {
        HomeScreen home = start(2500, 0);
        // Clears the recorded leaderboard scores so the check below sees only this submission.
        Games.Leaderboards.scores.clear();
        home.findViewById(R.id.ivLeaderboard).performClick();
        idle(100);
        String board = home.getString(R.string.leaderboard_richest);
        // The submitted score is the whole gold balance, 2500, filed under the richest-player
        // board id.
        assertEquals(Long.valueOf(2500), Games.Leaderboards.scores.get(board));
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        // The board opens for a result under request code 1001; the sign-in resolution uses 1002.
        assertEquals(1001, opened.requestCode);
        assertEquals(board, opened.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void aCancelledSignInLeavesTheLeaderboardClosed() {
        HomeScreen home = start(0, 0);
        home.findViewById(R.id.ivLeaderboard).performClick();
        PendingIntent signIn = PendingIntent.getActivity(home, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Feeds in a failure that needs sign-in and carries a resolution, as the client would
        // report it.
        home.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        assertEquals(1002, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // Cancelling the sign-in must not open the leaderboard afterwards.
        home.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        idle(100);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void eachNewClientDisconnectsTheLastAndPauseDisconnects() {
        // Built without an intent; setup runs the activity through resume, and the client is
        // connected once the looper idles.
        ActivityController<HomeScreen> screen = Robolectric.buildActivity(HomeScreen.class).setup();
        idle(100);
        GoogleApiClient first = ReflectionHelpers.getField(screen.get(), "mGoogleApiClient");
        assertTrue(first.isConnected());
        // Opening the leaderboard creates a fresh client and disconnects the previous one; pausing
        // then disconnects the current one.
        screen.get().findViewById(R.id.ivLeaderboard).performClick();
        idle(100);
        assertFalse(first.isConnected());
        GoogleApiClient second = ReflectionHelpers.getField(screen.get(), "mGoogleApiClient");
        assertTrue(second.isConnected());
        screen.pause();
        assertFalse(second.isConnected());
    }

    @Test
    public void autoCancelClosesOnlyItsOwnOpenBox() {
        HomeScreen home = start(0, 0);
        int[] runs = {0};
        // The first box auto-cancels after 1000 ms and has a callback; a second box without
        // auto-cancel is shown before that timer fires.
        MessageBox.SetAutoCancel(true, 1000);
        MessageBox.Show(home, "Closing", "", () -> runs[0]++);
        MessageBox.SetAutoCancel(false, 1000);
        MessageBox.Show(home, "Newer", "", null);
        Dialog newer = ShadowDialog.getLatestDialog();
        idle(1000);
        // The replaced box's timer must neither close the newer box nor run the first box's
        // callback.
        assertTrue(newer.isShowing());
        assertEquals(0, runs[0]);

        MessageBox.SetCancelable(true);
        MessageBox.SetAutoCancel(true, 1000);
        MessageBox.Show(home, "Closing", "", () -> runs[0]++);
        // A box cancelled by hand before its timer fires must not run the callback when the timer
        // ends.
        ShadowDialog.getLatestDialog().cancel();
        idle(1000);
        assertEquals(0, runs[0]);
    }

    @Test
    public void aSpannedCustomBoxShowsNoExtraButton() {
        HomeScreen home = start(0, 0);
        // Shows a Spanned message with the custom button type and two null arguments.
        MessageBox.Show(home, Html.fromHtml("<b>Sure?</b>"), "", MessageBox.MESSAGE_BOX_BUTTON_CUSTOM, null, null);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnExtra).getVisibility());
    }
}
