package com.sellero.teendopanch.wifimultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sellero.teendopanch.HomeScreen;
import com.sellero.teendopanch.MessageBox;
import com.sellero.teendopanch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's WiFi address is 127.0.0.2, so every scan covers loopback addresses only.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiMultiplayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private ServerSocket fakeHost;
    private Thread fakeHostThread;
    /**
     * Volatile because the fake host thread reads it on each connection while the test thread
     * changes it between joins.
     */
    private volatile String fakeJoinReply;

    @Before
    public void setUp() throws Exception {
        // A WifiInfo carrying an address, so the screens under test can read a WiFi address from
        // WifiManager.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void tearDown() throws Exception {
        MessageBox.dismiss();
        // Taken before the stop calls, so the joins below wait on these same thread objects.
        Thread[] threads = {WiFiGameFinder.getInstance(), WiFiClient.getInstance(), WiFiServer.getInstance()};
        WiFiGameFinder.getInstance().stopFinding();
        WiFiClient.getInstance().leaveGame();
        WiFiServer.getInstance().closeServer();
        // Closing the fake host's socket makes its blocked accept() throw, which ends its loop.
        if (fakeHost != null) {
            fakeHost.close();
            fakeHostThread.join(5000);
        }
        // Each of the three threads must end within 5 s, or the test fails here.
        for (Thread t : threads) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void withoutWiFiBothButtonsShowMessageAndTutorialThatFlipsAndCloses() {
        WiFiMultiplayerHostOrJoin screen = Robolectric.buildActivity(WiFiMultiplayerHostOrJoin.class).setup().get();
        View tutorial = screen.findViewById(R.id.rlTutorial);
        ViewFlipper flipper = screen.findViewById(R.id.flipper);
        View back = screen.findViewById(R.id.btnTutorialBack), next = screen.findViewById(R.id.btnTutorialNext);

        // No connected WiFi NetworkInfo is set in this test, so each button reopens the tutorial
        // and shows the message box again, even right after Skip has hidden the tutorial.
        for (int button : new int[]{R.id.btn_host, R.id.btn_client}) {
            screen.findViewById(R.id.btnTutorialSkip).performClick();
            assertEquals(View.GONE, tutorial.getVisibility());
            screen.findViewById(button).performClick();
            assertEquals(View.VISIBLE, tutorial.getVisibility());
            assertEquals("You must be connected to a WiFi network to proceed", boxMessage());
        }
        // On the first page Back is hidden. Two Next clicks reach index 2, where Next hides. Two
        // Back clicks return to index 0.
        assertEquals(View.INVISIBLE, back.getVisibility());
        next.performClick();
        next.performClick();
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        back.performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // The first Back only closes the tutorial and starts nothing. The second starts HomeScreen
        // and finishes this screen.
        screen.onBackPressed();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.onBackPressed();
        assertEquals(HomeScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withWiFiCreateAndJoinOpenTheirScreensButTheHotspotMayNotHost() throws Exception {
        // The state each IWifiManager call returns. 13 makes Host report a hotspot, 11 lets it
        // proceed, and a negative value makes the call throw.
        int[] apState = {13};
        Class<?> service = Class.forName("android.net.wifi.IWifiManager");
        // Swaps WifiManager's service for a proxy, so the access-point state comes from
        // apState[0].
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> {
                    if (apState[0] < 0) throw new SecurityException("hidden");
                    return apState[0];
                }));
        WiFiMultiplayerHostOrJoin screen = Robolectric.buildActivity(WiFiMultiplayerHostOrJoin.class).setup().get();
        screen.findViewById(R.id.btn_host).performClick();
        assertTrue(boxMessage().startsWith("This device is the WiFi hotspot."));
        assertNull(shadowOf(app).getNextStartedActivity());

        apState[0] = 11;
        // From here WiFi counts as connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.btn_host).performClick();
        assertEquals(CreateWiFiMultiplayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The host click left the previous screen, so a fresh one is built for the join button.
        screen = Robolectric.buildActivity(WiFiMultiplayerHostOrJoin.class).setup().get();
        screen.findViewById(R.id.btn_client).performClick();
        assertEquals(JoinWiFiMultiplayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A device whose access-point state can't be read may host.
        apState[0] = -1;
        // SecurityException from the state query must not block hosting.
        screen = Robolectric.buildActivity(WiFiMultiplayerHostOrJoin.class).setup().get();
        screen.findViewById(R.id.btn_host).performClick();
        assertEquals(CreateWiFiMultiplayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hostListensWithChosenHumansAndRandomNameForBlankOne() throws Exception {
        CreateWiFiMultiplayer host = Robolectric.buildActivity(CreateWiFiMultiplayer.class).setup().get();
        // Start stays disabled until a human count is picked.
        assertFalse(host.findViewById(R.id.btn_start).isEnabled());
        host.findViewById(R.id.btn_human_three).performClick();
        assertEquals("No. of Humans: 3", text(host, R.id.txt_no_of_humans));
        ((TextView) host.findViewById(R.id.et_game_name)).setText("  ");
        // A blank name ("  ") is replaced by "game_" followed by digits, and the field is updated
        // to show it.
        host.findViewById(R.id.btn_start).performClick();

        String name = text(host, R.id.et_game_name);
        assertTrue(name.matches("game_\\d+"));
        assertEquals(name + "\n\nConnected: 1\n\nYou are PLAYER_1\n\nWaiting for Players to Connect...", text(host, R.id.txt_waiting));
        // Acts like a scanning device: sends "finding_games" and expects "game~name~humans~0" back
        // in one read.
        try (Socket finder = new Socket("127.0.0.1", WiFiServer.SERVER_PORT)) {
            finder.setSoTimeout(5000);
            finder.getOutputStream().write("finding_games".getBytes());
            byte[] reply = new byte[100];
            assertEquals("game~" + name + "~3~0", new String(reply, 0, finder.getInputStream().read(reply)));
        }
    }

    @Test
    public void joinScreenFindsTheHostedGameJoinsItAndBothSidesStart() throws Exception {
        CreateWiFiMultiplayer host = Robolectric.buildActivity(CreateWiFiMultiplayer.class).setup().get();
        // Installed before Start, so the host's messages from the first one on are recorded.
        List<Integer> hostMessages = record(host, "callback");
        startHost(host, R.id.btn_human_two);
        JoinWiFiMultiplayer join = Robolectric.buildActivity(JoinWiFiMultiplayer.class).setup().get();
        View row = firstGame(join);
        // While the scan still runs, the status shows a progress percentage.
        waitFor(() -> text(join, R.id.txt_status).matches("Finding Games\\.\\.\\. \\d+ %"));
        assertEquals("lan", ((TextView) row.findViewById(R.id.tvGameName)).getText().toString());
        assertEquals("Humans: 2", ((TextView) row.findViewById(R.id.tvHumans)).getText().toString());

        List<Integer> clientMessages = record(join, "joinCallback");
        row.findViewById(R.id.btnJoin).performClick();
        waitFor(() -> text(join, R.id.txt_waiting).startsWith("Game Joined !"));
        // With two humans the joiner is told PLAYER_3.
        assertEquals("Game Joined !\n\nYou are PLAYER_3\n\nWaiting for the Game to Start...", text(join, R.id.txt_waiting));
        waitFor(() -> text(host, R.id.txt_waiting).contains("Connected: 2")
                && hostMessages.contains(WiFiServer.GAME_STARTED) && clientMessages.contains(WiFiClient.GAME_STARTED));
        // After the scan ends, the status ends in "Found".
        assertTrue(text(join, R.id.txt_status).endsWith("Found"));
        // Gives late messages 300 ms to arrive, then delivers them, so a disconnect right after
        // the start would still show up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(clientMessages.contains(WiFiClient.SERVER_DISCONNECTED));
    }

    @Test
    public void joinShowsVersionMismatchThenRefreshFindsTheHostAgainAndASilentHostFails() throws Exception {
        // The fake host's join confirmation makes this build report a version mismatch.
        startFakeHost("connect_player_confirmed~PLAYER_2~2");
        JoinWiFiMultiplayer join = Robolectric.buildActivity(JoinWiFiMultiplayer.class).setup().get();
        View row = firstGame(join);
        // No real host is running, so the fake one is the only game found.
        waitFor(() -> text(join, R.id.txt_status).equals("1 Game Found"));
        row.findViewById(R.id.btnJoin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(boxMessage().startsWith("The host is on an older version of game."));
        assertEquals(View.GONE, join.findViewById(R.id.txt_waiting).getVisibility());

        // The host now leaves the join unanswered: the client gives up after its 30 s wait.
        fakeJoinReply = "";
        // Refresh rescans, and the fake host is listed again. With an empty reply the join gets no
        // bytes back. waitFor's 40 s limit covers the client's 30 s wait.
        join.findViewById(R.id.btnRefresh).performClick();
        firstGame(join).findViewById(R.id.btnJoin).performClick();
        waitFor(() -> ShadowToast.showedToast("Failed to Join the Game !"));
        assertEquals(View.GONE, join.findViewById(R.id.txt_waiting).getVisibility());
    }

    @Test
    public void backOnJoinScreenLeavesTheGame() throws Exception {
        startHost(Robolectric.buildActivity(CreateWiFiMultiplayer.class).setup().get(), R.id.btn_human_three);
        JoinWiFiMultiplayer join = joinFirstGame();
        // Two WiFi locks are active while a host and a joined client run. Leaving releases one of
        // them.
        assertEquals(2, shadowOf(wifi).getActiveLockCount());
        join.onBackPressed();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(ShadowToast.showedToast("You Left the Game !"));
        assertEquals(View.GONE, join.findViewById(R.id.txt_waiting).getVisibility());
        assertEquals(View.VISIBLE, join.findViewById(R.id.btnRefresh).getVisibility());
        // Leaving keeps the join screen open, with Refresh shown again so the player can rejoin.
        assertFalse(join.isFinishing());
    }

    @Test
    public void aLeftSeatIsGivenAgainAtTheNextJoin() throws Exception {
        startHost(Robolectric.buildActivity(CreateWiFiMultiplayer.class).setup().get(), R.id.btn_human_three);
        JoinWiFiMultiplayer join = joinFirstGame();
        assertTrue(text(join, R.id.txt_waiting).contains("You are PLAYER_2"));
        // Captured before leaving, so the join below waits on the client thread that is quitting.
        Thread left = WiFiClient.getInstance();
        join.onBackPressed();
        left.join(5000);

        // The rejoining screen's scan is the host's next connection, so the host has noticed the leave by then.
        assertTrue(text(joinFirstGame(), R.id.txt_waiting).contains("You are PLAYER_2"));
        // A seat handed out again must not be given twice. The next raw joiner gets PLAYER_3 and a
        // count of 3.
        try (Socket other = new Socket("127.0.0.1", WiFiServer.SERVER_PORT)) {
            other.setSoTimeout(15000);
            other.getOutputStream().write("connect_player".getBytes());
            byte[] reply = new byte[100];
            assertEquals("connect_player_confirmed~PLAYER_3~3", new String(reply, 0, other.getInputStream().read(reply)));
        }
    }

    @Test
    public void backOnHostDismissesTheGameAndTheJoinedPlayerHearsIt() throws Exception {
        CreateWiFiMultiplayer host = Robolectric.buildActivity(CreateWiFiMultiplayer.class).setup().get();
        startHost(host, R.id.btn_human_three);
        JoinWiFiMultiplayer join = joinFirstGame();
        waitFor(() -> text(host, R.id.txt_waiting).contains("Connected: 2"));
        host.onBackPressed();
        assertTrue(ShadowToast.showedToast("Game Dismissed !"));
        assertEquals(View.GONE, host.findViewById(R.id.txt_waiting).getVisibility());
        // Dismissing closes the server socket, so a new connection is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", WiFiServer.SERVER_PORT));
        // The joined client notices the host is gone and hides its waiting view.
        waitFor(() -> join.findViewById(R.id.txt_waiting).getVisibility() == View.GONE);
    }

    @Test
    public void aPlayerWhoseConnectionIsResetLeavesAndTheGameGoesOn() throws Exception {
        CreateWiFiMultiplayer host = Robolectric.buildActivity(CreateWiFiMultiplayer.class).setup().get();
        List<Integer> hostMessages = record(host, "callback");
        startHost(host, R.id.btn_human_three);
        joinFirstGame();
        // A raw third player does the full handshake: confirmation, "check_connected" answered
        // with "connected", then "game_started" once all three humans are in.
        try (Socket other = new Socket("127.0.0.1", WiFiServer.SERVER_PORT)) {
            other.setSoTimeout(15000);
            other.getOutputStream().write("connect_player".getBytes());
            assertEquals("connect_player_confirmed~PLAYER_3~3", read(other));
            assertEquals("check_connected", read(other));
            other.getOutputStream().write("connected".getBytes());
            assertEquals("game_started", read(other));
            // Linger 0 makes close() send a TCP reset instead of a normal close, which the host
            // must treat as the player leaving.
            other.setSoLinger(true, 0);
        }
        waitFor(() -> hostMessages.contains(WiFiServer.GAME_STARTED));
        // Sending after the reset is what lets the host discover the broken connection.
        WiFiServer.getInstance().sendCommand("deal");
        // The host hands on "deal", then "left_game~PLAYER_3" once the reset player is dropped.
        waitFor(() -> Collections.frequency(hostMessages, WiFiServer.INCOMING_COMMAND) == 2);
    }

    /**
     * A single read of at most 100 bytes, so each message must arrive whole. At end of stream read
     * returns -1 and the String constructor throws, which fails the test.
     */
    private static String read(Socket socket) throws Exception {
        byte[] reply = new byte[100];
        return new String(reply, 0, socket.getInputStream().read(reply));
    }

    private void startHost(CreateWiFiMultiplayer host, int humansButton) {
        // The name "lan" is what the join-screen test expects in the listed row.
        host.findViewById(humansButton).performClick();
        ((TextView) host.findViewById(R.id.et_game_name)).setText("lan");
        host.findViewById(R.id.btn_start).performClick();
    }

    private JoinWiFiMultiplayer joinFirstGame() throws Exception {
        JoinWiFiMultiplayer join = Robolectric.buildActivity(JoinWiFiMultiplayer.class).setup().get();
        firstGame(join).findViewById(R.id.btnJoin).performClick();
        // Returns only once the host has confirmed the seat.
        waitFor(() -> text(join, R.id.txt_waiting).startsWith("Game Joined !"));
        return join;
    }

    private static View firstGame(JoinWiFiMultiplayer join) throws Exception {
        LinearLayout games = join.findViewById(R.id.ll_list_of_games);
        // Waits up to 40 s for the scan to add a row.
        waitFor(() -> games.getChildCount() > 0);
        return games.getChildAt(0);
    }

    /** A host of another build on 127.0.0.3 only: it lists one game and answers a join with fakeJoinReply. */
    private void startFakeHost(String joinReply) throws Exception {
        // Set before the thread starts, so the first join already sees it.
        fakeJoinReply = joinReply;
        fakeHost = new ServerSocket(WiFiServer.SERVER_PORT, 50, InetAddress.getByName("127.0.0.3"));
        fakeHostThread = new Thread(() -> {
            // Ends only when tearDown closes the socket. Each failed or timed-out exchange is
            // swallowed and the loop continues.
            while (!fakeHost.isClosed()) {
                try (Socket s = fakeHost.accept()) {
                    // A peer that sends nothing is dropped after 5 s instead of blocking the loop.
                    s.setSoTimeout(5000);
                    byte[] b = new byte[100];
                    String request = new String(b, 0, s.getInputStream().read(b));
                    // Every request other than "finding_games" is treated as a join. An empty
                    // fakeJoinReply writes no bytes before the socket closes.
                    s.getOutputStream().write((request.equals("finding_games") ? "game~old~2~0" : fakeJoinReply).getBytes());
                } catch (Exception closed) {
                }
            }
        });
        fakeHostThread.start();
    }

    /** Records the codes a screen's handler callback gets, then hands each message on to it. */
    private static List<Integer> record(Activity screen, String field) {
        List<Integer> codes = new ArrayList<>();
        // The field must already hold a callback, since the wrapper forwards every message to it.
        Handler.Callback screenCallback = ReflectionHelpers.getField(screen, field);
        ReflectionHelpers.setField(screen, field, (Handler.Callback) msg -> {
            codes.add(msg.what);
            return screenCallback.handleMessage(msg);
        });
        return codes;
    }

    private static String boxMessage() {
        // getLatestDialog is null until a dialog has shown, so call this only after a message box
        // is expected.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and gives up after 40 s. The condition is checked before the time
        // limit, so a condition already met returns at once. Each pass idles the main looper so
        // posted messages run on this test thread.
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
