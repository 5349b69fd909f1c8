/*
 * Drives OnlineMultiplayerOptions and QuickGameSelectionScreen under Robolectric and checks the
 * sign-in panel, the exit when there is no network, the checks before a quick game and where back
 * leads. The options screen is started with a launcher-style intent, and the main looper is idled
 * so the sign-in outcome is on screen before the views are read. Gold and the saved player name
 * live in the same "sound" preferences that hold the sound switches.
 */
package com.sellero.teendopanch.onlinemultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellero.teendopanch.HomeScreen;
import com.sellero.teendopanch.MessageBox;
import com.sellero.teendopanch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineMultiplayerOptionsTest {

    /**
     * The same preferences file the screen writes, so the tests can seed gold and read back the
     * saved name.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sound", 0);

    @After
    public void tearDown() {
        // Closes any MessageBox still open so it does not carry over into the next test.
        MessageBox.dismiss();
    }

    private OnlineMultiplayerOptions start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), OnlineMultiplayerOptions.class);
        OnlineMultiplayerOptions options = Robolectric.buildActivity(OnlineMultiplayerOptions.class, launch).setup().get();
        // Runs what start-up posted, so the sign-in outcome is on screen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    private static String startedClass(android.app.Activity activity) {
        // Class name of the next activity the screen started; it throws if the screen started
        // none.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signsInWithANetwork() {
        OnlineMultiplayerOptions options = start();
        // With Robolectric's default connected network the sign-in succeeds: the sign-out row
        // shows and the sign-in text is hidden.
        assertEquals(View.VISIBLE, options.findViewById(R.id.llSignOut).getVisibility());
        TextView signIn = options.findViewById(R.id.tvGoogleSignIn);
        assertEquals(View.GONE, signIn.getVisibility());
        assertTrue(signIn.getText().toString().endsWith("You Are Already Signed In !"));
    }

    @Test
    public void aFailedSignInOffersATapToSignInAgain() {
        OnlineMultiplayerOptions options = start();
        // Reports a failed sign-in by calling the listener method directly.
        options.onSignInFailed();
        TextView signIn = options.findViewById(R.id.tvGoogleSignIn);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertTrue(signIn.getText().toString().endsWith("Tap Here to Sign In !"));
        // performClick returns true because the text has a click listener; after the tap and an
        // idle, the user is signed in again.
        assertTrue(signIn.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, options.findViewById(R.id.llSignOut).getVisibility());
    }

    @Test
    public void withoutANetworkReturnsHome() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every known network disconnected before launch, so the connectivity check at start
        // fails.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        OnlineMultiplayerOptions options = start();
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreen.class.getName(), startedClass(options));
        assertTrue(options.isFinishing());
    }

    @Test
    public void quickGameNeedsGoldAndAName() {
        // 400 gold is refused with the Out of Gold box; 500 passes the gold check.
        prefs.edit().putLong("gold", 400).commit();
        OnlineMultiplayerOptions options = start();
        EditText name = options.findViewById(R.id.et_player_name);
        View quickGame = options.findViewById(R.id.btnQuickGame);
        quickGame.performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals("Out of Gold !", title.getText().toString());

        prefs.edit().putLong("gold", 500).commit();
        name.setText("");
        quickGame.performClick();
        // An empty name and a name with no letters each set their own error on the field.
        assertEquals("Enter Your Name Here", name.getError().toString());
        name.setText("!?#");
        quickGame.performClick();
        assertEquals("Enter Letters Only", name.getError().toString());
        name.setText("Ann Lee");
        quickGame.performClick();
        // Spaces are removed before saving: "Ann Lee" is stored as "AnnLee".
        assertEquals("AnnLee", prefs.getString("player_name", ""));
        assertEquals(QuickGameSelectionScreen.class.getName(), startedClass(options));
        assertTrue(options.isFinishing());
    }

    @Test
    public void quickGameScreenButtonsDoNothingAndBackReturnsToOptions() {
        // Built with no intent; neither mode button starts an activity, and back opens the options
        // screen.
        QuickGameSelectionScreen screen = Robolectric.buildActivity(QuickGameSelectionScreen.class).setup().get();
        screen.findViewById(R.id.btn_one).performClick();
        screen.findViewById(R.id.btn_two).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.onBackPressed();
        assertEquals(OnlineMultiplayerOptions.class.getName(), startedClass(screen));
    }

    @Test
    public void signOutThenTapToSignInAgainAndBackGoesHome() {
        OnlineMultiplayerOptions options = start();
        // Signing out hides the sign-out row and shows the tap-to-sign-in text; the tap, once the
        // looper idles, restores the signed-in state.
        options.findViewById(R.id.btnSignOut).performClick();
        TextView signIn = options.findViewById(R.id.tvGoogleSignIn);
        assertEquals(View.GONE, options.findViewById(R.id.llSignOut).getVisibility());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertTrue(signIn.getText().toString().endsWith("Tap Here to Sign In !"));
        signIn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, options.findViewById(R.id.llSignOut).getVisibility());
        assertEquals(View.GONE, signIn.getVisibility());
        options.onBackPressed();
        assertEquals(HomeScreen.class.getName(), startedClass(options));
    }
}
