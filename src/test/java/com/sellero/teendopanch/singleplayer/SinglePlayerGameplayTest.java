/*
 * Plays SinglePlayerGameplay as a user would, opening it through HomeScreen's start button, and
 * checks it through its views: image resources, texts, visibility, toasts and the Card objects
 * kept as view tags. Draws are fixed by replacing the game's private random field before the
 * target pick, either with a seeded Random or with Deck, which deals named hands. With the
 * Choreographer paused, the main looper clock is advanced in 15 ms frames, so animations and
 * delayed steps finish only when enough time has passed. Tricks are also counted independently in
 * won, and the human's moves are made by tapping, dragging and pressing buttons.
 */
package com.sellero.teendopanch.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellero.teendopanch.Card;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameplayTest {

    private SinglePlayerGameplay game;

    /** Hands won per seat, counted by the plain rule: highest trump, else highest card of the led suit. */
    private final int[] won = new int[3];
    /**
     * True while the table last held three cards, so a full table seen on several polls is counted
     * only once.
     */
    private boolean handCounted;

    /**
     * Length of one frame in ms; idle moves the clock forward by this much at each step.
     */
    private static final long FRAME = 15;

    /** One frame per step of the clock, so each animation takes its own time and no more. */
    @Before
    public void runFramesOnTheClock() {
        // While paused, frames run only when the looper clock reaches them, 15 ms apart, instead
        // of all at once.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME));
    }

    @After
    public void restoreFrames() {
        MessageBox.dismiss();
        // Unpauses the Choreographer so frame timing does not leak into the next test.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void targetPickFlipsCardShowsTargetAndDealsTwoSecondsLater() throws Exception {
        start();
        for (int id : new int[]{R.id.centerCardViewLeft, R.id.centerCardView, R.id.centerCardViewRight}) {
            assertEquals(R.drawable.card_back, res(id));
        }
        ImageView picked = pick(3, new Random(1));
        // 600 ms for the picked card to turn face up and the target text to appear.
        idle(600);
        assertEquals("Your Target: 3", text(R.id.tvSelectCardInstruction));
        assertEquals(((Card) picked.getTag()).getImageResource(game), res(picked));

        // At 2400 ms the target row is still hidden; by 2700 ms the deal has begun.
        idle(1800);
        assertFalse(shown(R.id.tvPlayer1Target));
        idle(300);
        // 3 -> 2 -> 5 by the seat mapping, and the first cards fly out.
        assertEquals("Your Target: 0/3", text(R.id.tvPlayer1Target));
        assertEquals("0/2", text(R.id.tvPlayer2Target));
        assertEquals("0/5", text(R.id.tvPlayer3Target));
        // 800 ms later, the left opponent's stack image shows one card.
        idle(800);
        assertEquals(R.drawable.top_left_player_1, res(R.id.ivTopLeftPlayer));
    }

    @Test
    public void humanPicksTrumpAndSeatsWithoutTrumpBringRedeal() throws Exception {
        start();
        // Two deals, each given as your hand, then Player 2's, then Player 3's: in the first deal
        // neither opponent holds a club, and in the second both do.
        pick(5, new Deck(
                "C8 C9 CT CJ CQ CK CA H7 H8 H9", "HT HJ HQ HK HA S7 S8 S9 ST SJ", "SQ SK SA D8 D9 DT DJ DQ DK DA",
                "C8 C9 H7 H8 H9 HT HJ HQ HK HA", "CT CJ S7 S8 S9 ST SJ SQ SK SA", "CQ CK CA D8 D9 DT DJ DQ DK DA"));
        // 2600 ms to reach the deal and 3700 ms to deal five cards to each seat, after which you,
        // holding target 5, are asked for trump.
        idle(2600 + 3700);
        assertEquals(5, hand().size());
        assertEquals(R.drawable.top_left_player_5, res(R.id.ivTopLeftPlayer));
        assertEquals(R.drawable.top_right_player_5, res(R.id.ivTopRightPlayer));
        assertTrue(shown(R.id.llTrumpSelector));

        // Clubs is chosen, and in the first deal the opponents hold none, so the game deals again.
        view(R.id.ivTrumpClubs).performClick();
        assertFalse(shown(R.id.llTrumpSelector));
        assertTrue(shown(R.id.ivTrump));
        assertEquals(R.drawable.ic_clubs, res(R.id.ivTrump));
        idle(3700);
        assertEquals("Player 2, Player 3 did not get trump ! Dealing cards again...", toast());
        // After the redeal the targets are unchanged: 5, 3, 2.
        assertEquals("Your Target: 0/5", text(R.id.tvPlayer1Target));
        assertEquals("0/3", text(R.id.tvPlayer2Target));
        assertEquals("0/2", text(R.id.tvPlayer3Target));

        idle(3700);
        assertTrue(shown(R.id.llTrumpSelector));
        view(R.id.ivTrumpClubs).performClick();
        idle(3700);
        // In the second deal both opponents hold clubs, so each seat gets its last five cards: 5 +
        // 5 = 10.
        assertEquals(10, hand().size());
        assertEquals(R.drawable.top_left_player_10, res(R.id.ivTopLeftPlayer));
        assertEquals(R.drawable.top_right_player_10, res(R.id.ivTopRightPlayer));
        // The target-5 seat leads.
        assertTrue(shown(R.id.ivPlayer1TurnIndicator));
    }

    @Test
    public void playFollowsSuitThrowsByTapsOrDragAndShowsWonHand() throws Exception {
        start();
        // Targets are you 3, Player 2 2, Player 3 5.
        pick(3, new Deck("H7 H8 S7 C8 C9 CT CJ CQ CK CA", "H9 HT HJ S8 S9 SA DJ DQ DK DA", "HA SJ SQ SK ST HK HQ D8 D9 DT"));
        // Player 3 (target 5) picks spades from its first five cards, then leads after a second.
        waitFor(() -> table().size() == 1);
        assertEquals(R.drawable.ic_spades, res(R.id.ivTrump));
        assertEquals(Arrays.asList("HA"), table());
        idle(600);
        assertTrue(shown(R.id.ivPlayer1TurnIndicator));

        // You hold H7 and H8, so a club is refused with a toast and the table keeps its one card.
        tapTwice("C8");
        assertTrue(toast().startsWith("You must throw a HEARTS"));
        assertEquals(1, table().size());
        tapTwice("H7");
        assertEquals(Arrays.asList("HA", "H7"), table());
        // 1300 ms after your throw, Player 2 has still not thrown; it does so within the next 400
        // ms.
        idle(1300);
        assertFalse(shown(R.id.ivPlayer1TurnIndicator));
        assertEquals(2, table().size());
        idle(400);
        assertEquals(Arrays.asList("HA", "H7", "H9"), table());
        idle(600);
        // HA beats H7 and H9, so Player 3 takes the hand: 1 of its 5.
        assertEquals("1/5", text(R.id.tvPlayer3Target));

        // With the ace out, the king of hearts is the top card of its suit.
        waitFor(() -> table().size() == 1);
        assertEquals(Arrays.asList("HK"), table());
        idle(600);
        // This card is thrown by dragging instead of tapping; hearts must still be followed while
        // you hold H8.
        drag(card("H8"));
        assertEquals(Arrays.asList("HK", "H8"), table());
        waitFor(() -> table().size() == 3);
        idle(600);
        assertEquals("2/5", text(R.id.tvPlayer3Target));

        waitFor(() -> table().size() == 1);
        assertEquals(Arrays.asList("HQ"), table());
        idle(600);
        // With both of your hearts gone you may throw S7, a spade and so a trump; by rank, S7
        // scores 100 + 7 = 107 against HQ's 50 + 12 = 62, and wins the hand.
        tapTwice("S7");
        waitFor(() -> table().size() == 3);
        idle(600);
        assertEquals(Arrays.asList("HQ", "S7", "HJ"), table());
        assertEquals("Your Target: 1/3", text(R.id.tvPlayer1Target));
        LinearLayout icons = (LinearLayout) view(R.id.llWonHands);
        waitFor(() -> icons.getChildCount() == 1);

        View icon = icons.getChildAt(0);
        // Pressing the won-hands icon shows that hand's cards in throw order, titled by who threw
        // each; releasing it hides them again.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shown(R.id.llShowWonHands));
        assertEquals(new Card(Card.CardType.HEARTS, 12).getImageResource(game), res(R.id.ivWonHand1));
        assertEquals(new Card(Card.CardType.SPADES, 7).getImageResource(game), res(R.id.ivWonHand2));
        assertEquals("Player 3", text(R.id.tvPlayer1WonHandTitle));
        assertEquals("You", text(R.id.tvPlayer2WonHandTitle));
        assertEquals("Player 2", text(R.id.tvPlayer3WonHandTitle));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(shown(R.id.llShowWonHands));
    }

    @Test
    public void roundEndMovesTargetsAddsHistoryPaysGoldAndShowsDebts() throws Exception {
        start();
        // Random(6) with target 2 gives you 2, Player 2 5, Player 3 3.
        pick(2, new Random(6));
        LinearLayout history = (LinearLayout) view(R.id.llHistory);
        playUntil(() -> history.getChildCount() == 1);

        // Every hand went where the plain rule sends it: You 4/2, Player 2 4/5, Player 3 2/3.
        assertEquals(Arrays.asList(4, 4, 2), Arrays.asList(won[0], won[1], won[2]));
        View row = history.getChildAt(0);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvGameNo)).getText().toString());
        // Each score is hands won minus target: 4 - 2 = 2, 4 - 5 = -1, 2 - 3 = -1; after one round
        // the debts equal these scores.
        assertEquals("2", ((TextView) row.findViewById(R.id.tvPlayer1Score)).getText().toString());
        assertEquals("-1", ((TextView) row.findViewById(R.id.tvPlayer2Score)).getText().toString());
        assertEquals("-1", ((TextView) row.findViewById(R.id.tvPlayer3Score)).getText().toString());
        assertEquals("2", text(R.id.tvPlayer1Debts));
        assertEquals("-1", text(R.id.tvPlayer2Debts));
        assertEquals("-1", text(R.id.tvPlayer3Debts));
        // Targets (2, 5, 3) move one seat.
        assertEquals("Your Target: 0/5", text(R.id.tvPlayer1Target));
        assertEquals("0/3", text(R.id.tvPlayer2Target));
        assertEquals("0/2", text(R.id.tvPlayer3Target));

        // Reaching your target pays 200 gold: the label first shows the gain, then the balance
        // 1100 ms later.
        assertEquals(200, prefs().getLong("gold", 0));
        assertEquals("+ 200", text(R.id.textGold));
        idle(1100);
        assertEquals("200", text(R.id.textGold));

        row.performClick();
        assertTrue(shown(R.id.rlGameHistory));
        assertEquals("Game # 1 History", text(R.id.tvGameHistoryTitle));
        assertTrue(((TextView) ((LinearLayout) view(R.id.llGameHistory)).getChildAt(0)).getText().toString().startsWith("Player 1 Has 10 Cards:"));
        // Back first closes the open history without leaving the game.
        game.onBackPressed();
        assertFalse(shown(R.id.rlGameHistory));
        assertFalse(game.isFinishing());
        row.performClick();
        view(R.id.tvCloseGameHistory).performClick();
        assertFalse(shown(R.id.rlGameHistory));
    }

    @Test
    public void humanPullsChosenCardsThenComputerPullsFromOther() throws Exception {
        start();
        // Random(1) with target 3 ends the round with debts 2, 1, -3, so you and Player 2 collect
        // from Player 3.
        pick(3, new Random(1));
        LinearLayout history = (LinearLayout) view(R.id.llHistory);
        playUntil(() -> history.getChildCount() == 1);
        assertEquals(Arrays.asList("2", "1", "-3"), Arrays.asList(text(R.id.tvPlayer1Debts), text(R.id.tvPlayer2Debts), text(R.id.tvPlayer3Debts)));

        playUntil(() -> shown(R.id.btnPushPullDone));
        assertEquals("You Pull 2 Cards from Player 3 to Settle Debts", text(R.id.tvPushPullInstruction));
        assertTrue(shown(R.id.ivTrump));
        assertFalse(shown(R.id.ivPlayer1TurnIndicator));
        // Player 3's ten cards are shown face up for you to choose from.
        List<ImageView> other = row("ivOtherPlayerCard");
        assertEquals(10, other.size());
        for (ImageView iv : other) assertEquals(((Card) iv.getTag()).getImageResource(game), res(iv));

        other.get(0).performClick();
        // One selected card is too few, and Done only shows a toast.
        view(R.id.btnPushPullDone).performClick();
        assertEquals("Select 2 Cards to pull !", toast());
        other.get(1).performClick();
        view(R.id.btnPushPullDone).performClick();
        List<ImageView> pulled = row("ivPlayerPulledCard");
        // The pulled cards enter your pulled row in the order they were chosen.
        assertEquals(Arrays.asList(other.get(0).getTag(), other.get(1).getTag()), Arrays.asList(pulled.get(0).getTag(), pulled.get(1).getTag()));
        assertEquals(10, hand().size());

        String giveBack = name((Card) hand().get(0).getTag());
        // Giving back also needs exactly two cards, which may come from your hand and the pulled
        // row together.
        hand().get(0).performClick();
        view(R.id.btnPushPullDone).performClick();
        assertEquals("Select 2 Cards to give back !", toast());
        pulled.get(0).performClick();
        view(R.id.btnPushPullDone).performClick();
        assertFalse(shown(R.id.btnPushPullDone));
        List<String> names = new ArrayList<>();
        for (ImageView iv : hand()) names.add(name((Card) iv.getTag()));
        assertEquals(10, names.size());
        // You keep ten cards: the given-back hand card and the first pulled card went back, and
        // the second pulled card stayed.
        assertFalse(names.contains(giveBack));
        assertFalse(names.contains(name((Card) other.get(0).getTag())));
        assertTrue(names.contains(name((Card) other.get(1).getTag())));

        // Player 2, owed 1, then pulls its card from Player 3 without any input from you.
        waitFor(() -> text(R.id.tvPushPullInstruction).startsWith("Player 2 Pulls 1 Card from Player 3"));
        assertFalse(shown(R.id.ivPlayer1TurnIndicator));
        // Settled: Player 2 (target 5) leads, then play comes round to the human.
        waitFor(() -> shown(R.id.ivPlayer1TurnIndicator));
        assertFalse(shown(R.id.tvPushPullInstruction));
        assertEquals(10, hand().size());
    }

    @Test
    public void computerPullsFromHumanAndRoundBelowTargetPaysNothing() throws Exception {
        start();
        // Random(7) with target 3 leaves you one hand short and Player 3 one hand over.
        pick(3, new Random(7));
        LinearLayout history = (LinearLayout) view(R.id.llHistory);
        playUntil(() -> history.getChildCount() == 1);
        assertEquals(Arrays.asList("-1", "0", "1"), Arrays.asList(text(R.id.tvPlayer1Debts), text(R.id.tvPlayer2Debts), text(R.id.tvPlayer3Debts)));
        // A round below target pays no gold.
        assertEquals(0, prefs().getLong("gold", 0));
        assertEquals("0", text(R.id.textGold));

        playUntil(() -> shown(R.id.tvPushPullInstruction));
        assertEquals("Player 3 Pulls 1 Card from You to Settle Debts", text(R.id.tvPushPullInstruction));
        assertFalse(shown(R.id.ivPlayer1TurnIndicator));
        // The card it takes is raised out of the resting row.
        List<Float> heights = new ArrayList<>();
        for (ImageView iv : hand()) heights.add(iv.getTranslationY());
        // All cards but one share the highest translationY, so exactly one card is moved off the
        // resting row.
        assertEquals(9, Collections.frequency(heights, Collections.max(heights)));
        waitFor(() -> !shown(R.id.tvPushPullInstruction));
        // You hold ten cards again once the pull is over.
        assertEquals(10, hand().size());
        waitFor(() -> shown(R.id.ivPlayer1TurnIndicator));
    }

    @Test
    public void togglesGoldTipAndDoubleBackReturnHome() {
        prefs().edit().putLong("gold", 1500).commit();
        start();
        // 1500 gold is shown as 1.50 K.
        assertEquals("1.50 K", text(R.id.textGold));

        view(R.id.ivMusic).performClick();
        assertFalse(prefs().getBoolean("background", true));
        assertEquals(R.drawable.ic_volume_muted, res(R.id.ivMusic));
        view(R.id.ivMusic).performClick();
        assertTrue(prefs().getBoolean("background", false));
        assertEquals(R.drawable.ic_volume_unmuted, res(R.id.ivMusic));
        view(R.id.ivEffects).performClick();
        assertFalse(prefs().getBoolean("effects", true));
        assertEquals(R.drawable.ic_volume_muted, res(R.id.ivEffects));

        view(R.id.textGold).performClick();
        assertEquals("You Have: 1,500 Gold", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        game.onBackPressed();
        // One back only warns; a second in a row leaves the game and returns to HomeScreen.
        assertEquals("Double Tap 'Back' Button to Exit!", toast());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());
        assertEquals(HomeScreen.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the game as HomeScreen's start button does. */
    private void start() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_startgame).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SinglePlayerGameplay.class.getName(), intent.getComponent().getClassName());
        // The game gets exactly the intent HomeScreen built, extras included.
        game = Robolectric.buildActivity(SinglePlayerGameplay.class, intent).setup().get();
    }

    /** Fixes the game's draws from here on and taps the centre card that holds the target. */
    private ImageView pick(int target, Random random) throws Exception {
        Field field = SinglePlayerGameplay.class.getDeclaredField("random");
        field.setAccessible(true);
        // Set before the target card is tapped, so every draw from the deal onward uses it.
        field.set(game, random);
        for (int id : new int[]{R.id.centerCardViewLeft, R.id.centerCardView, R.id.centerCardViewRight}) {
            // Matches Card.value of each centre card against target; if none matches, it throws.
            if (((Card) view(id).getTag()).value == target) {
                view(id).performClick();
                return (ImageView) view(id);
            }
        }
        throw new AssertionError("no card " + target);
    }

    /** Plays the human's part: hearts when asked for trump, and the leftmost card the game takes. */
    private void playUntil(BooleanSupplier done) {
        // At most 3000 steps of 100 ms, that is 300 s of game clock, before the final assert
        // fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle(100);
            // Counted before any move is made, so a table that has just filled is seen before it
            // can clear.
            countHand();
            if (shown(R.id.llTrumpSelector)) view(R.id.ivTrumpHearts).performClick();
            if (!shown(R.id.ivPlayer1TurnIndicator)) continue;
            List<ImageView> hand = hand();
            for (ImageView iv : hand) {
                iv.performClick();
                iv.performClick();
                // A card was accepted once the hand shrinks; a refused card stays in the hand and
                // the next one is tried.
                if (hand().size() < hand.size()) break;
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Credits a hand, once its three cards are down, to the seat the plain rule names. */
    private void countHand() {
        List<Card> table = tableCards();
        if (table.size() == 3 && !handCounted) {
            // Starts from the led card, and only a strictly higher rank replaces it, so a tie
            // keeps the earlier card.
            Card best = table.get(0);
            for (Card c : table) if (rank(c, table.get(0)) > rank(best, table.get(0))) best = c;
            // won is indexed by the ordinal of the seat that threw the card.
            won[best.thrownBy.ordinal()]++;
        }
        // Cleared only once the table is no longer full, ready for the next hand.
        handCounted = table.size() == 3;
    }

    private int rank(Card c, Card led) {
        // Index of the current trump icon in hearts, spades, clubs, diamonds order, the same order
        // that name uses for card-type ordinals; -1 when no icon matches.
        int trump = Arrays.asList(R.drawable.ic_hearts, R.drawable.ic_spades, R.drawable.ic_clubs, R.drawable.ic_diamonds).indexOf(res(R.id.ivTrump));
        // Trump adds 100, the led suit 50 and any other suit 0; for example, with spades trump and
        // HQ led, S7 = 107, HQ = 62 and D9 = 9.
        return (c.cardType.ordinal() == trump ? 100 : c.cardType == led.cardType ? 50 : 0) + c.value;
    }

    private void waitFor(BooleanSupplier done) {
        // Up to 200 steps of 100 ms, that is 20 s of game clock.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(100);
        assertTrue(done.getAsBoolean());
    }

    private void tapTwice(String name) {
        card(name).performClick();
        card(name).performClick();
    }

    /** Drags the card from its slot to the middle of the table. */
    private void drag(View card) {
        View table = view(R.id.rlThrownCard);
        // Starts at the card's centre and ends at the table's centre, with down, move and up 10 ms
        // apart.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        float toX = table.getWidth() / 2f, toY = table.getY() + table.getHeight() / 2f;
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private List<ImageView> hand() {
        List<ImageView> hand = row("ivPlayerCard");
        // Visible slots without a Card tag hold no card and are dropped.
        hand.removeIf(iv -> iv.getTag() == null);
        return hand;
    }

    /** The shown views of a ten-slot row, left to right. */
    private List<ImageView> row(String prefix) {
        List<ImageView> row = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // Looks up the id by name, for example ivPlayerCard3; hidden slots are left out.
            View v = view(game.getResources().getIdentifier(prefix + i, "id", game.getPackageName()));
            if (v.getVisibility() == View.VISIBLE) row.add((ImageView) v);
        }
        return row;
    }

    private ImageView card(String name) {
        for (ImageView iv : hand()) if (name((Card) iv.getTag()).equals(name)) return iv;
        throw new AssertionError("no card " + name);
    }

    /** The cards on the table, in throw order. */
    private List<String> table() {
        List<String> names = new ArrayList<>();
        for (Card c : tableCards()) names.add(name(c));
        return names;
    }

    private List<Card> tableCards() {
        android.view.ViewGroup table = (android.view.ViewGroup) view(R.id.rlThrownCard);
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            Object tag = table.getChildAt(i).getTag();
            // Only Card tags with a thrower count as thrown; other children of the table are
            // ignored.
            if (tag instanceof Card && ((Card) tag).thrownBy != null) cards.add((Card) tag);
        }
        return cards;
    }

    private static String name(Card c) {
        // Suit letter by card-type ordinal, value letter by value - 7; for example, HEARTS with
        // value 12 gives H and "789TJQKA".charAt(5) = Q, so HQ.
        return "HSCD".charAt(c.cardType.ordinal()) + "" + "789TJQKA".charAt(c.value - 7);
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int res(int id) {
        return res((ImageView) view(id));
    }

    private static int res(ImageView iv) {
        // 0 when the image has no drawable, otherwise the resource id it was created from.
        return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        // Reads the text from the latest toast's view, which must be a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sound", 0);
    }

    /** Advances the clock one frame at a time. */
    private static void idle(long ms) {
        // Rounds up to whole frames: 100 ms runs 7 frames, which is 105 ms.
        for (long t = 0; t < ms; t += FRAME) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
    }

    /** Deals the given hands (you, player 2, player 3; cards named like "HA", "ST", "C8"), then draws at random. */
    private static class Deck extends Random {
        /**
         * deck holds the cards not yet drawn in this deal; draws holds the wanted cards in draw
         * order.
         */
        private final List<String> deck = new ArrayList<>(), draws = new ArrayList<>();

        Deck(String... hands) {
            // Seed 1 makes the draws after the given hands repeatable.
            super(1);
            for (int d = 0; d < hands.length; d += 3) {
                // Each deal is reordered to Player 2, Player 3, you, and one card from each is
                // queued per round: for "C8 …", "HT …", "SQ …" the first draws are HT, SQ, C8.
                String[][] seats = {hands[d + 1].split(" "), hands[d + 2].split(" "), hands[d].split(" ")};
                for (int j = 0; j < 10; j++) for (String[] seat : seats) draws.add(seat[j]);
            }
        }

        @Override
        public int nextInt(int bound) {
            // Once the given hands are used up, draws fall back to the seeded Random.
            if (draws.isEmpty()) return super.nextInt(bound);
            if (deck.isEmpty()) {
                // Refilled whenever empty: hearts and spades 7 to A, clubs and diamonds 8 to A, 8
                // + 8 + 7 + 7 = 30 cards, exactly one deal of ten per seat.
                for (String suit : new String[]{"H", "S", "C", "D"}) {
                    for (char v : (suit.equals("H") || suit.equals("S") ? "789TJQKA" : "89TJQKA").toCharArray()) deck.add(suit + v);
                }
            }
            // Returns the wanted card's index in the remaining deck and removes it there, so the
            // game gets that card if it draws by index from a deck kept in the same order; each
            // name must still be in the deck, or indexOf gives -1 and remove throws.
            int i = deck.indexOf(draws.remove(0));
            deck.remove(i);
            return i;
        }
    }
}
