/*
 * Runs a three-seat trick-taking card game inside one Android activity, with the user as player 1
 * and two computer seats. A round starts when the user picks one of three face-down cards, which
 * sets the targets 2, 3 and 5. A 30-card deck is then dealt in two animated batches of five cards
 * per seat, and between the batches the seat whose target is 5 chooses trump. Once every seat
 * holds trump, the previous round's debts are settled by pulling and giving back cards, and then
 * throwCard, switchTurn, decideCard and playWinningAnimation play tricks until the user's hand is
 * empty, after which the targets rotate and a new deal begins. Control passes through chained
 * animation listeners and delayed Handler posts that share the hand, table, trump and target
 * fields, and most steps stop once leftGame is set and re-post themselves every second while
 * paused.
 */
package com.sellero.teendopanch.singleplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellero.teendopanch.Card;
import com.sellero.teendopanch.DynamicUIHandler;
import com.sellero.teendopanch.GameRound;
import com.sellero.teendopanch.GameSoundManager;
import com.sellero.teendopanch.HomeScreen;
import com.sellero.teendopanch.MessageBox;
import com.sellero.teendopanch.Player;
import com.sellero.teendopanch.R;
import com.sellero.teendopanch.Rotate3DAnimation;
import com.sellero.teendopanch.animators.ShakeAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class SinglePlayerGameplay extends Activity {

    /**
     * Ten bottom-row slots for the user's hand, ordered left to right. refreshPlayerCardViews
     * fills a centred run of them with cards as tags and leaves the other slots gone with a null
     * tag, which the touch and click listeners use to tell an empty slot from a card.
     */
    private ImageView ivPlayerCard1, ivPlayerCard2, ivPlayerCard3, ivPlayerCard4, ivPlayerCard5;
    private ImageView ivPlayerCard6, ivPlayerCard7, ivPlayerCard8, ivPlayerCard9, ivPlayerCard10;

    /**
     * Extra bottom-row slots used only while the user gives back cards after pulling from player 2
     * or 3. They show the pulled cards, which sit after the original ten in player1Cards. They
     * rest at y = screenHeight, just below the visible area, until they are raised.
     */
    private ImageView ivPlayerPulledCard1, ivPlayerPulledCard2, ivPlayerPulledCard3, ivPlayerPulledCard4, ivPlayerPulledCard5;
    private ImageView ivPlayerPulledCard6, ivPlayerPulledCard7, ivPlayerPulledCard8, ivPlayerPulledCard9, ivPlayerPulledCard10;

    /**
     * Top-row slots that show the debtor's hand face up, so the user can choose which cards to
     * pull from player 2 or 3.
     */
    private ImageView ivOtherPlayerCard1, ivOtherPlayerCard2, ivOtherPlayerCard3, ivOtherPlayerCard4, ivOtherPlayerCard5;
    private ImageView ivOtherPlayerCard6, ivOtherPlayerCard7, ivOtherPlayerCard8, ivOtherPlayerCard9, ivOtherPlayerCard10;

    /**
     * Card-back stacks for player 2 (left) and player 3 (right). refreshPlayerCardViews picks a
     * drawable named by the current hand size.
     */
    private ImageView ivTopLeftPlayer, ivTopRightPlayer;
    /**
     * Half-size previews of the three cards of a won hand, shown only while its icon is held down.
     */
    private ImageView ivWonHand1, ivWonHand2, ivWonHand3;

    private ScrollView scrollView;
    private RelativeLayout rlThrownCard, rlScore, rlGameHistory;
    /**
     * The three face-down cards used to pick targets. After the pick only the centre one stays,
     * showing the deck back during the deal, and it is hidden once trump is known and play begins.
     */
    private ImageView centerCardView, centerCardViewLeft, centerCardViewRight;

    /**
     * Suit icon that grows and fades over the table each time a trump card lands.
     */
    private ImageView cardEffectView;

    /**
     * Placeholders that onCreate replaces with arrays of the inflated views, so index i of each
     * array matches slot i + 1 in the layout.
     */
    private ImageView[] playerImageViews = new ImageView[10];
    private ImageView[] playerPulledImageViews = new ImageView[10];
    private ImageView[] otherPlayerImageViews = new ImageView[10];

    private TextView custom_toast;
    private LinearLayout llOtherPlayers, llGameHistory, llShowWonHands;
    private LinearLayout llTrumpSelector, llWonHands;

    /**
     * Pixel sizes derived once in onCreate from the screen size; every later position and
     * animation offset is computed from them.
     */
    private int screenWidth, screenHeight, cardHeight, cardWidth, playerCardWidth, playerCardHeight;

    /**
     * Base unit for icons, the trump selector, the drop in selected cards and the lift of a raised
     * card. It is twice the header image size.
     */
    private int singleBlockSize;

    private float textSize = 18;

    // text views in the view
    private TextView tvPlayer1Target, tvPlayer2Target, tvPlayer3Target, tvSelectCardInstruction, tvPushPullInstruction, tvSelectTrumpInstruction;
    private TextView tvPlayer1Name, tvPlayer2Name, tvPlayer3Name, tvGameNoScoreTitle, tvGameHistoryTitle, tvCloseGameHistory;
    private TextView tvPlayer1ScoreTitle, tvPlayer2ScoreTitle, tvPlayer3ScoreTitle, tvPlayer1DebtsTitle, tvPlayer2DebtsTitle;
    private TextView tvPlayer3DebtsTitle, tvPlayer1Turn;
    private TextView tvPlayer1Debts, tvPlayer2Debts, tvPlayer3Debts, tvDebtsTitle, tvTrump;
    private Button btnPushPullDone;
    private TextView textGold;
    private TextView tvPlayer1WonHandTitle, tvPlayer2WonHandTitle, tvPlayer3WonHandTitle;
    private ImageView ivTrumpHearts, ivTrumpSpades, ivTrumpDiamonds, ivTrumpClubs, ivTrump;

    /**
     * Targets and trick counts are static, so they outlive this activity instance.
     * showFirstTurnCardSelector and switchTargets set the targets, distributeCards zeroes the
     * counts, and throwCard copies both into thisGameRound after each trick.
     */
    private static int player1Target = 0;
    private static int player2Target = 0;
    private static int player3Target = 0;
    private static int player1Won = 0;
    private static int player2Won = 0;
    private static int player3Won = 0;

    private Random random = new Random();

    /**
     * Undealt deck. getAllCards rebuilds it for each deal, and animateImageView removes one random
     * card from it per dealt card.
     */
    private ArrayList<Card> allCards = new ArrayList<>();

    /**
     * Hands of the three seats. throwPlayerCard and switchTurn remove played cards from them, and
     * pullCards moves cards between them while debts are settled.
     */
    private ArrayList<Card> player1Cards = new ArrayList<>();
    private ArrayList<Card> player2Cards = new ArrayList<>();
    private ArrayList<Card> player3Cards = new ArrayList<>();

    /**
     * Every card thrown during the current deal, in order. decideCard reads it to see which higher
     * cards of a suit are already gone, and distributeCards empties it.
     */
    private ArrayList<Card> pastCards = new ArrayList<>();

    /**
     * Trump suit for the current deal. It stays null from the start of a deal until the seat with
     * target 5 chooses, and onDistributionFinished uses that null to tell the first batch from the
     * second.
     */
    private static Card.CardType currentTrump = null;

    /**
     * Set only when the user exits with the back button. Every delayed callback and animation
     * listener checks it first, so no work continues after finish().
     */
    private boolean leftGame = false;

    /**
     * Seat whose turn it is, null before the first lead of a round. lastWonPlayer holds the last
     * trick winner until switchTurn gives that seat the lead and clears it.
     */
    private Player currentPlayerTurn = null;
    private Player lastWonPlayer = null;

    /**
     * Finished rounds in order, each shown as a row in the score list. thisGameRound is the round
     * in play; it is created once every seat holds trump and archived by the next distributeCards.
     */
    private ArrayList<GameRound> gameHistory = new ArrayList<>();
    private GameRound thisGameRound = null;

    /**
     * Each trick the user has won during this deal, stored as its three cards in throw order.
     * showWonHandIcons draws one icon per entry.
     */
    private ArrayList<Card[]> player1WonHands = new ArrayList<>();

    /**
     * True between onPause and onResume. Guarded methods that run during this time re-post
     * themselves every 1000 ms instead of acting.
     */
    private boolean paused = false;

    /**
     * Sound and vibration settings, read from GameSoundManager in onCreate. The two volume icons
     * also flip musicOn and effectsSoundOn.
     */
    private static boolean musicOn = true, effectsSoundOn = true, vibrateOn = true;

    /**
     * Binds every view, sizes cards and controls from the screen size, wires the sound and gold
     * controls, places the three card rows, then shows the target pick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, which is why it comes first.
        getWindow().requestFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gameplay);

        leftGame = false;

// inspect all views
        ivPlayerCard1 = (ImageView) findViewById(R.id.ivPlayerCard1);
        ivPlayerCard2 = (ImageView) findViewById(R.id.ivPlayerCard2);
        ivPlayerCard3 = (ImageView) findViewById(R.id.ivPlayerCard3);
        ivPlayerCard4 = (ImageView) findViewById(R.id.ivPlayerCard4);
        ivPlayerCard5 = (ImageView) findViewById(R.id.ivPlayerCard5);
        ivPlayerCard6 = (ImageView) findViewById(R.id.ivPlayerCard6);
        ivPlayerCard7 = (ImageView) findViewById(R.id.ivPlayerCard7);
        ivPlayerCard8 = (ImageView) findViewById(R.id.ivPlayerCard8);
        ivPlayerCard9 = (ImageView) findViewById(R.id.ivPlayerCard9);
        ivPlayerCard10 = (ImageView) findViewById(R.id.ivPlayerCard10);

        ivPlayerPulledCard1 = (ImageView) findViewById(R.id.ivPlayerPulledCard1);
        ivPlayerPulledCard2 = (ImageView) findViewById(R.id.ivPlayerPulledCard2);
        ivPlayerPulledCard3 = (ImageView) findViewById(R.id.ivPlayerPulledCard3);
        ivPlayerPulledCard4 = (ImageView) findViewById(R.id.ivPlayerPulledCard4);
        ivPlayerPulledCard5 = (ImageView) findViewById(R.id.ivPlayerPulledCard5);
        ivPlayerPulledCard6 = (ImageView) findViewById(R.id.ivPlayerPulledCard6);
        ivPlayerPulledCard7 = (ImageView) findViewById(R.id.ivPlayerPulledCard7);
        ivPlayerPulledCard8 = (ImageView) findViewById(R.id.ivPlayerPulledCard8);
        ivPlayerPulledCard9 = (ImageView) findViewById(R.id.ivPlayerPulledCard9);
        ivPlayerPulledCard10 = (ImageView) findViewById(R.id.ivPlayerPulledCard10);

        ivOtherPlayerCard1 = (ImageView) findViewById(R.id.ivOtherPlayerCard1);
        ivOtherPlayerCard2 = (ImageView) findViewById(R.id.ivOtherPlayerCard2);
        ivOtherPlayerCard3 = (ImageView) findViewById(R.id.ivOtherPlayerCard3);
        ivOtherPlayerCard4 = (ImageView) findViewById(R.id.ivOtherPlayerCard4);
        ivOtherPlayerCard5 = (ImageView) findViewById(R.id.ivOtherPlayerCard5);
        ivOtherPlayerCard6 = (ImageView) findViewById(R.id.ivOtherPlayerCard6);
        ivOtherPlayerCard7 = (ImageView) findViewById(R.id.ivOtherPlayerCard7);
        ivOtherPlayerCard8 = (ImageView) findViewById(R.id.ivOtherPlayerCard8);
        ivOtherPlayerCard9 = (ImageView) findViewById(R.id.ivOtherPlayerCard9);
        ivOtherPlayerCard10 = (ImageView) findViewById(R.id.ivOtherPlayerCard10);

        ivTopLeftPlayer = (ImageView) findViewById(R.id.ivTopLeftPlayer);
        ivTopRightPlayer = (ImageView) findViewById(R.id.ivTopRightPlayer);
        ivWonHand1 = (ImageView) findViewById(R.id.ivWonHand1);
        ivWonHand2 = (ImageView) findViewById(R.id.ivWonHand2);
        ivWonHand3 = (ImageView) findViewById(R.id.ivWonHand3);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        rlThrownCard = (RelativeLayout) findViewById(R.id.rlThrownCard);
        rlScore = (RelativeLayout) findViewById(R.id.rlScore);
        rlGameHistory = (RelativeLayout) findViewById(R.id.rlGameHistory);
        centerCardView = (ImageView) findViewById(R.id.centerCardView);
        centerCardViewLeft = (ImageView) findViewById(R.id.centerCardViewLeft);
        centerCardViewRight = (ImageView) findViewById(R.id.centerCardViewRight);
        cardEffectView = (ImageView) findViewById(R.id.cardEffectView);

        llOtherPlayers = (LinearLayout) findViewById(R.id.llOtherPlayers);
        llShowWonHands = (LinearLayout) findViewById(R.id.llShowWonHands);
        llGameHistory = (LinearLayout) findViewById(R.id.llGameHistory);

        // A single toast view is inflated here and reused by every showToast call; only its text
        // changes.
        custom_toast = (TextView) View.inflate(this, R.layout.custom_toast, null);

        tvPlayer1Target = (TextView) findViewById(R.id.tvPlayer1Target);
        tvPlayer2Target = (TextView) findViewById(R.id.tvPlayer2Target);
        tvPlayer3Target = (TextView) findViewById(R.id.tvPlayer3Target);
        tvSelectCardInstruction = (TextView) findViewById(R.id.tvSelectCardInstruction);
        tvPushPullInstruction = (TextView) findViewById(R.id.tvPushPullInstruction);
        tvSelectTrumpInstruction = (TextView) findViewById(R.id.tvSelectTrumpInstruction);
        tvPlayer1Name = (TextView) findViewById(R.id.tvPlayer1Name);
        tvPlayer2Name = (TextView) findViewById(R.id.tvPlayer2Name);
        tvPlayer3Name = (TextView) findViewById(R.id.tvPlayer3Name);

        tvGameNoScoreTitle = (TextView) findViewById(R.id.tvGameNoScoreTitle);
        tvPlayer1ScoreTitle = (TextView) findViewById(R.id.tvPlayer1ScoreTitle);
        tvPlayer2ScoreTitle = (TextView) findViewById(R.id.tvPlayer2ScoreTitle);
        tvPlayer3ScoreTitle = (TextView) findViewById(R.id.tvPlayer3ScoreTitle);
        tvPlayer1DebtsTitle = (TextView) findViewById(R.id.tvPlayer1DebtsTitle);
        tvPlayer2DebtsTitle = (TextView) findViewById(R.id.tvPlayer2DebtsTitle);
        tvPlayer3DebtsTitle = (TextView) findViewById(R.id.tvPlayer3DebtsTitle);
        tvPlayer1Debts = (TextView) findViewById(R.id.tvPlayer1Debts);
        tvPlayer2Debts = (TextView) findViewById(R.id.tvPlayer2Debts);
        tvPlayer3Debts = (TextView) findViewById(R.id.tvPlayer3Debts);
        tvDebtsTitle = (TextView) findViewById(R.id.tvDebtsTitle);
        tvTrump = (TextView) findViewById(R.id.tvTrump);
        tvPlayer1Turn = (TextView) findViewById(R.id.tvPlayer1Turn);

        btnPushPullDone = (Button) findViewById(R.id.btnPushPullDone);
        textGold = (TextView) findViewById(R.id.textGold);

        tvPlayer1WonHandTitle = (TextView) findViewById(R.id.tvPlayer1WonHandTitle);
        tvPlayer2WonHandTitle = (TextView) findViewById(R.id.tvPlayer2WonHandTitle);
        tvPlayer3WonHandTitle = (TextView) findViewById(R.id.tvPlayer3WonHandTitle);
        tvGameHistoryTitle = (TextView) findViewById(R.id.tvGameHistoryTitle);
        tvCloseGameHistory = (TextView) findViewById(R.id.tvCloseGameHistory);
        llTrumpSelector = (LinearLayout) findViewById(R.id.llTrumpSelector);
        llWonHands = (LinearLayout) findViewById(R.id.llWonHands);
        ivTrumpClubs = (ImageView) findViewById(R.id.ivTrumpClubs);
        ivTrumpSpades = (ImageView) findViewById(R.id.ivTrumpSpades);
        ivTrumpDiamonds = (ImageView) findViewById(R.id.ivTrumpDiamonds);
        ivTrumpHearts = (ImageView) findViewById(R.id.ivTrumpHearts);
        ivTrump = (ImageView) findViewById(R.id.ivTrump);
        ivMusic = (ImageView) findViewById(R.id.ivMusic);
        ivEffects = (ImageView) findViewById(R.id.ivEffects);
        ivPlayer1TurnIndicator = (ImageView) findViewById(R.id.ivPlayer1TurnIndicator);
        gold = (ImageView) findViewById(R.id.gold);

        // dynamic sizing views
        screenHeight = DynamicUIHandler.GetScreenHeight(this);
        screenWidth = DynamicUIHandler.GetScreenWidth(this);

        // A player card is one fifth of the screen height, and its width is that height times the
        // fixed factor. Example: screenHeight 1080 gives height 216 and width (int)(216 *
        // 0.71428573) = 154.
        playerCardHeight = screenHeight / 5;
        playerCardWidth = (int)(playerCardHeight * 0.71428573f);

        // The ten hand slots are one tenth of the screen width apart. Example: a width of 1920
        // gives a spacing of 192, so slot 9 starts at x = 1728. The same spacing is the drag
        // threshold in the touch listener.
        playerCardSpacing = screenWidth / 10;

        singleBlockSize = DynamicUIHandler.GetHeaderImageSize(this) * 2;

        // Table cards use the same formula as hand cards. They are kept in separate fields because
        // throwCard, animatePullPushCards and the centre views read these.
        cardHeight = screenHeight / 5;
        cardWidth = (int)(cardHeight * 0.71428573f);

        textSize = DynamicUIHandler.GetDefaultTextSize(this);

        centerCardView.getLayoutParams().width = cardWidth;
        centerCardView.getLayoutParams().height = cardHeight;

        centerCardViewLeft.getLayoutParams().width = cardWidth;
        centerCardViewLeft.getLayoutParams().height = cardHeight;

        centerCardViewRight.getLayoutParams().width = cardWidth;
        centerCardViewRight.getLayoutParams().height = cardHeight;

        cardEffectView.getLayoutParams().width = singleBlockSize;
        cardEffectView.getLayoutParams().height = singleBlockSize;

        // Won-hand previews are half a table card in each dimension.
        ivWonHand1.getLayoutParams().width = cardWidth / 2;
        ivWonHand1.getLayoutParams().height = cardHeight / 2;

        ivWonHand2.getLayoutParams().width = cardWidth / 2;
        ivWonHand2.getLayoutParams().height = cardHeight / 2;

        ivWonHand3.getLayoutParams().width = cardWidth / 2;
        ivWonHand3.getLayoutParams().height = cardHeight / 2;

        // The score bar takes 20 percent of the screen height. Its height is added to the
        // drop-zone bounds in the touch listener.
        rlScore.getLayoutParams().height = (int)(screenHeight *  0.20f);

        scrollView.getLayoutParams().width = screenWidth / 2;

        ivTrumpHearts.getLayoutParams().height = singleBlockSize;
        ivTrumpSpades.getLayoutParams().height = singleBlockSize;
        ivTrumpDiamonds.getLayoutParams().height = singleBlockSize;
        ivTrumpClubs.getLayoutParams().height = singleBlockSize;

        ivTrump.getLayoutParams().width = singleBlockSize;
        ivTrump.getLayoutParams().height = singleBlockSize;
        ivMusic.getLayoutParams().width = singleBlockSize/3;
        ivMusic.getLayoutParams().height = singleBlockSize/3;
        ivEffects.getLayoutParams().width = singleBlockSize/3;
        ivEffects.getLayoutParams().height = singleBlockSize/3;
        ivPlayer1TurnIndicator.getLayoutParams().width = singleBlockSize/4;
        ivPlayer1TurnIndicator.getLayoutParams().height = singleBlockSize/4;
        gold.getLayoutParams().width = singleBlockSize/3;
        gold.getLayoutParams().height = singleBlockSize/3;

        tvCloseGameHistory.getLayoutParams().width = singleBlockSize / 2;

        // The three settings come from GameSoundManager so the icons below start in the saved
        // state.
        musicOn =  GameSoundManager.isBackgroundSoundTurnedOn(this);
        effectsSoundOn = GameSoundManager.isEffectsSoundTurnedOn(this);
        vibrateOn = GameSoundManager.isVibrationTurnedOn(this);

        if (musicOn) ivMusic.setImageResource(R.drawable.ic_volume_unmuted);
        else ivMusic.setImageResource(R.drawable.ic_volume_muted);

        if (effectsSoundOn) ivEffects.setImageResource(R.drawable.ic_volume_unmuted);
        else ivEffects.setImageResource(R.drawable.ic_volume_muted);

        // Toggles background music from the stored preference, not from musicOn. It writes the
        // opposite value with commit, which writes synchronously, then updates the flag, the icon
        // and the playing music so all four agree.
        ivMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("sound", Context.MODE_PRIVATE);
                if (sharedPreferences.getBoolean("background", true)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("background", false);
                    editor.commit();

                    musicOn = false;

                    ivMusic.setImageResource(R.drawable.ic_volume_muted);

                    GameSoundManager.stopBackgroundSound();
                }
                else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("background", true);
                    editor.commit();

                    musicOn = true;

                    ivMusic.setImageResource(R.drawable.ic_volume_unmuted);

                    GameSoundManager.startBackgroundSound2(SinglePlayerGameplay.this);
                }
            }
        });

        // Toggles sound effects in the same way as the music toggle. No sound is stopped here;
        // each effect call later checks effectsSoundOn.
        ivEffects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("sound", Context.MODE_PRIVATE);
                if (sharedPreferences.getBoolean("effects", true)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("effects", false);
                    editor.commit();

                    effectsSoundOn = false;

                    ivEffects.setImageResource(R.drawable.ic_volume_muted);
                }
                else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("effects", true);
                    editor.commit();

                    effectsSoundOn = true;

                    ivEffects.setImageResource(R.drawable.ic_volume_unmuted);
                }
            }
        });

        // Shows the saved gold in short form, such as 1.5 K. Tapping the label shows the full
        // amount with commas.
        textGold.setText(goldIntToString(getSavedGold()));

        textGold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.Show(SinglePlayerGameplay.this, "You Have: " + getCommaSeparatedValue(getSavedGold()) + " Gold" , "", null);
            }
        });

        // blinking turn animation
        AnimationDrawable blinkingTurn = new AnimationDrawable();
        // Turn indicator that cross-fades between a yellow and a green circle every 500 ms and
        // repeats until the view is hidden.
        blinkingTurn.addFrame(getResources().getDrawable(R.drawable.circle_yellow), 500);
        blinkingTurn.addFrame(getResources().getDrawable(R.drawable.circle_green), 500);
        blinkingTurn.setEnterFadeDuration(500);
        blinkingTurn.setExitFadeDuration(500);
        blinkingTurn.setOneShot(false);
        ivPlayer1TurnIndicator.setImageDrawable(blinkingTurn);
        blinkingTurn.start();

        // set dynamic specifications
        ((RelativeLayout.LayoutParams)tvPlayer1Target.getLayoutParams()).setMargins(0,  0, 0, playerCardHeight - 10);

        // All text sizes scale from the device's default text size so the layout keeps its
        // proportions across screens.
        tvPlayer1Target.setTextSize(textSize * 1.3f);
        tvPlayer2Target.setTextSize(textSize * 1.3f);
        tvPlayer3Target.setTextSize(textSize * 1.3f);
        tvSelectCardInstruction.setTextSize(textSize * 1.0f);
        tvPushPullInstruction.setTextSize(textSize * 1.0f);
        tvSelectTrumpInstruction.setTextSize(textSize * 1.0f);
        tvPlayer1Name.setTextSize(textSize * 1.0f);
        tvPlayer2Name.setTextSize(textSize * 1.0f);
        tvPlayer3Name.setTextSize(textSize * 1.0f);
        tvGameNoScoreTitle.setTextSize(textSize * 0.8f);
        tvPlayer1ScoreTitle.setTextSize(textSize * 0.8f);
        tvPlayer2ScoreTitle.setTextSize(textSize * 0.8f);
        tvPlayer3ScoreTitle.setTextSize(textSize * 0.8f);
        tvDebtsTitle.setTextSize(textSize * 1.5f);
        tvPlayer1DebtsTitle.setTextSize(textSize * 0.8f);
        tvPlayer2DebtsTitle.setTextSize(textSize * 0.8f);
        tvPlayer3DebtsTitle.setTextSize(textSize * 0.8f);
        textGold.setTextSize(textSize * 1.0f);
        tvPlayer1Debts.setTextSize(textSize * 1.0f);
        tvPlayer2Debts.setTextSize(textSize * 1.0f);
        tvPlayer3Debts.setTextSize(textSize * 1.0f);
        btnPushPullDone.setTextSize(textSize * 1.5f);
        tvTrump.setTextSize(textSize * 1.0f);
        tvPlayer1Turn.setTextSize(textSize * 1.0f);
        tvPlayer1WonHandTitle.setTextSize(textSize * 0.8f);
        tvPlayer2WonHandTitle.setTextSize(textSize * 0.8f);
        tvPlayer3WonHandTitle.setTextSize(textSize * 0.8f);
        tvGameHistoryTitle.setTextSize(textSize);
        tvCloseGameHistory.setTextSize(textSize * 0.8f);

        custom_toast.setTextSize(textSize * 1.2f);

        // Tapping the close label hides the history panel; onBackPressed does the same.
        tvCloseGameHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlGameHistory.setVisibility(View.GONE);
            }
        });

        // The three arrays share one index, so index i is the same column in the hand row, the
        // pulled row and the top row.
        playerImageViews = new ImageView[]{ivPlayerCard1, ivPlayerCard2, ivPlayerCard3, ivPlayerCard4, ivPlayerCard5, ivPlayerCard6, ivPlayerCard7, ivPlayerCard8, ivPlayerCard9, ivPlayerCard10};
        playerPulledImageViews = new ImageView[]{ivPlayerPulledCard1, ivPlayerPulledCard2, ivPlayerPulledCard3, ivPlayerPulledCard4, ivPlayerPulledCard5, ivPlayerPulledCard6, ivPlayerPulledCard7, ivPlayerPulledCard8, ivPlayerPulledCard9, ivPlayerPulledCard10};
        otherPlayerImageViews = new ImageView[]{ivOtherPlayerCard1, ivOtherPlayerCard2, ivOtherPlayerCard3, ivOtherPlayerCard4, ivOtherPlayerCard5, ivOtherPlayerCard6, ivOtherPlayerCard7, ivOtherPlayerCard8, ivOtherPlayerCard9, ivOtherPlayerCard10};

        // Hand slot i is placed at x = spacing * i and y = screenHeight - playerCardHeight, so a
        // resting card's top edge is one card height above the bottom. downAllPlayerCards and the
        // push/pull code return cards to this y.
        for (int i = 0; i < playerImageViews.length; i++) {
            playerImageViews[i].setTranslationX(playerCardSpacing * i);
            playerImageViews[i].setTranslationY(screenHeight - playerCardHeight);
            playerImageViews[i].getLayoutParams().width = playerCardWidth;
            playerImageViews[i].getLayoutParams().height = playerCardHeight;
        }

        // Pulled slots start at y = screenHeight, just below the visible area, until pullCards
        // raises them.
        for (int i = 0; i < playerPulledImageViews.length; i++) {
            playerPulledImageViews[i].setTranslationX(playerCardSpacing * i);
            playerPulledImageViews[i].setTranslationY(screenHeight);
            playerPulledImageViews[i].getLayoutParams().width = playerCardWidth;
            playerPulledImageViews[i].getLayoutParams().height = playerCardHeight;
        }

        // Only x is set for the top row; its y comes from the layout, so a translationY of 0 is
        // its resting position.
        for (int i = 0; i < otherPlayerImageViews.length; i++) {
            otherPlayerImageViews[i].setTranslationX(playerCardSpacing * i);
            otherPlayerImageViews[i].getLayoutParams().width = playerCardWidth;
            otherPlayerImageViews[i].getLayoutParams().height = playerCardHeight;
        }

        // Installs the play-mode drag and tap listeners before any card is dealt; they ignore
        // input until a slot holds a card tag.
        resetPlayerImageClickListeners();

        // Gives the top row 30 percent more height than a card, leaving room for cards that are
        // shifted down when selected.
        llOtherPlayers.getLayoutParams().height = (int)(playerCardHeight * 1.30f);

        // Starts the first round by letting the user pick a target card.
        showFirstTurnCardSelector();

        if (effectsSoundOn) GameSoundManager.playEffect(this, R.raw.cards_take_out_package);
    }

    /**
     * Chooses the card a creditor gives back: the index of the lowest non-trump card, keeping the
     * first one on ties because the test is strict. Returns -1 when the list is empty or holds
     * only trump. Example: with hearts as trump and [hearts 7, spades 9, clubs 8, spades 8], it
     * returns 2.
     */
    private int getPushingCardIndex(ArrayList<Card> cards) {
        int min = 100;
        int index = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).cardType != currentTrump && cards.get(i).value < min) {
                min = cards.get(i).value;
                index = i;
            }
        }
        return index;
    }

    /**
     * Shows msg in the shared toast view, centred on screen. While paused it re-posts itself every
     * second, so the message still appears after resume; after exit it does nothing.
     */
    private void showToast(final String msg) {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            }, 1000);
        }
        else {
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(custom_toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // Html.fromHtml turns the img tags made by cardTypeToResName into suit icons through
            // URLImageParser.
            custom_toast.setText(Html.fromHtml(msg, new URLImageParser(this), null));
            toast.show();
        }
    }

    /**
     * Puts the ten hand slots into play mode. The user can drag a card onto the table, or tap once
     * to raise it and tap again to throw it. Tags are cleared here and filled again by
     * refreshPlayerCardViews, so a refresh must follow, as in the push/pull code. It also clears
     * the green selection tints and makes a tap on the table lower any raised card.
     */
    private void resetPlayerImageClickListeners() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetPlayerImageClickListeners();
                }
            }, 1000);
            return;
        }
        for (int i = 0; i < playerImageViews.length; i++) {
            // Clearing the tag empties the slot for the listeners below until
            // refreshPlayerCardViews sets a card again.
            playerImageViews[i].setTag(null);
            final int ivIndex = i;

            // A colour filter of 0 clears the green tint left by push/pull selection on both rows.
            playerImageViews[i].setColorFilter(0);
            otherPlayerImageViews[i].setColorFilter(0);

            // Each slot gets its own listener instance, so the drag fields below hold the state of
            // one press on that slot.
            playerImageViews[i].setOnTouchListener(new View.OnTouchListener() {
                TextView rect;
                float dropX, dropY;

                boolean handled = false;

                float initX = 0, initY=0;
                float tX = 0, tY = 0;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // A touch on a slot with no card is handed to the slot on its left, one step
                    // only; if that slot is empty too, the touch is ignored and false is returned.
                    if (view.getTag() == null && ivIndex > 0) view = playerImageViews[ivIndex-1];

                    if (view.getTag() != null) {
                        switch (motionEvent.getAction()) {
                            // On press, records the card's position and the finger's raw position
                            // so the move can be applied as a delta. It also adds a red Drop Card
                            // Here box in the middle of the table.
                            case MotionEvent.ACTION_DOWN:
                                view.requestFocus();
                                // A new press starts undragged, so a tap after a drag still clicks.
                                handled = false;

                                tX = view.getX();
                                tY = view.getY();

                                initX = motionEvent.getRawX();
                                initY = motionEvent.getRawY();

                                // The hint box is half the screen width less half a card wide and
                                // half the table height less half a card tall, centred in the
                                // table. Example: width 1920, card 154 x 216 and table 800 give
                                // 883 x 292.
                                RelativeLayout.LayoutParams rectParams = new RelativeLayout.LayoutParams(screenWidth/2 - playerCardWidth/2, rlThrownCard.getHeight()/2 - playerCardHeight / 2);
                                rectParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                rect = new TextView(SinglePlayerGameplay.this);
                                rect.setLayoutParams(rectParams);
                                rect.setGravity(Gravity.CENTER);
                                rect.setTextSize(textSize * 1.5f);
                                rect.setText("Drop\nCard\nHere");
                                rect.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                rect.setTextColor(Color.parseColor("#ff0000"));

                                rect.setBackgroundResource(R.drawable.rounded_bordered_rectangle_red);
                                rlThrownCard.addView(rect);

                                break;

                            case MotionEvent.ACTION_MOVE:

                                // The card follows the finger: its new translation is the start
                                // position plus how far the finger has moved on screen.
                                view.setTranslationX(tX + motionEvent.getRawX() - initX);
                                view.setTranslationY(tY + motionEvent.getRawY() - initY);

                                // The move counts as a drag only after the finger has travelled
                                // more than one slot spacing on either axis. Example: with a
                                // spacing of 192, a 150 px move is still a tap and a 200 px move
                                // is a drag.
                                handled = Math.abs(motionEvent.getRawX() - initX) > playerCardSpacing || Math.abs(motionEvent.getRawY() - initY) > playerCardSpacing;

                                // The drop point is the card's centre, not the finger.
                                dropX = view.getX() + playerCardWidth / 2;
                                dropY = view.getY() + playerCardHeight/2;

                                // The box turns green when the card's centre is in the middle half
                                // of the screen width and in the middle half of the table height,
                                // moved down by the score bar height. Example: width 1000, table
                                // 600 and score bar 200 give 250 < x < 750 and 250 < y < 650.
                                if (dropX > (screenWidth/2) - (screenWidth/4) && dropX < (screenWidth/2) + (screenWidth/4) && dropY > rlThrownCard.getHeight()/2 - rlThrownCard.getHeight()/4 + rlScore.getHeight() && dropY < rlThrownCard.getHeight()/2 + rlThrownCard.getHeight()/4 + rlScore.getHeight()) {
                                    rect.setTextColor(Color.parseColor("#00ff00"));
                                    rect.setBackgroundResource(R.drawable.rounded_bordered_rectangle_green);
                                }
                                else {
                                    rect.setTextColor(Color.parseColor("#ff0000"));
                                    rect.setBackgroundResource(R.drawable.rounded_bordered_rectangle_red);
                                }

                                break;

                            case MotionEvent.ACTION_UP:
                                // The hint box is removed on every release, whether or not the
                                // card is dropped in the zone.
                                rlThrownCard.removeView(rect);
                                rect = null;

                                dropX = view.getX() + playerCardWidth / 2;
                                dropY = view.getY() + playerCardHeight/2;

                                // The card snaps back to its slot before any throw, because
                                // throwCard draws the table card as its own view and
                                // refreshPlayerCardViews then redraws the hand.
                                view.setX(tX);
                                view.setY(tY);

                                // A card is thrown only if it was dragged and released inside the
                                // same zone that turned the box green. It is passed with animate
                                // false because it is already at the table and needs no flight.
                                if (handled && dropX > (screenWidth/2) - (screenWidth/4) && dropX < (screenWidth/2) + (screenWidth/4) && dropY > rlThrownCard.getHeight()/2 - rlThrownCard.getHeight()/4 + rlScore.getHeight() && dropY < rlThrownCard.getHeight()/2 + rlThrownCard.getHeight()/4 + rlScore.getHeight()) {
                                    Card card = (Card) view.getTag();
                                    throwPlayerCard(card, ivIndex, false);
                                }

                                break;
                        }

                        // Returning true after a drag consumes the release so no click fires;
                        // returning false lets a plain tap reach the click listener below.
                        return handled;
                    }

                    return false;
                }

            });

            // First tap raises a card and lowers any other raised card; a tap on the raised card
            // throws it with a flight animation. A tap on an empty slot is forwarded to the slot
            // on its left.
            playerImageViews[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    if (view.getTag() == null) {
                        if (ivIndex > 0)
                            playerImageViews[ivIndex - 1].performClick();
                    } else {

                        final Card card = (Card) view.getTag();

                        if (card.isUp) {
                            throwPlayerCard(card, ivIndex, true);
                        } else {

                            // Lowering all cards first keeps at most one card raised at a time.
                            downAllPlayerCards();

                            // The card is moved up by one block, and the animation starts one
                            // block lower, so it slides up over 100 ms instead of jumping.
                            view.setTranslationY(screenHeight - playerCardHeight - singleBlockSize);

                            final TranslateAnimation anim = new TranslateAnimation(0, 0, singleBlockSize, 0);
                            anim.setDuration(100);
                            anim.setFillAfter(true);
                            view.startAnimation(anim);
                            ((Card) view.getTag()).isUp = true;
                        }
                    }
                }
            });
        }

        // A tap anywhere on the table lowers any raised card.
        rlThrownCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downAllPlayerCards();
            }
        });
    }

    /**
     * Checks and plays the user's card. It lowers raised cards and returns if it is not the user's
     * turn or a throw is still being resolved (isThrowingCard). If the trick has a lead card, the
     * chosen card is of another suit and the user holds the lead suit, it shows a toast and
     * returns without playing. Otherwise it passes the card to throwCard, removes every equal card
     * from player1Cards and redraws the sorted hand.
     */
    private void throwPlayerCard(final Card card, final int ivIndex, final boolean animate) {

        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    throwPlayerCard(card, ivIndex, animate);
                }
            }, 1000);
            return;
        }

        if (currentPlayerTurn != Player.PLAYER_1 || isThrowingCard) {
            downAllPlayerCards();
            return;
        }
        // The lead card's tag is the copy made in throwCard, which keeps the suit and value of the
        // card played.
        if (thrownCardIV.size() > 0) {
            Card firstCard = (Card) thrownCardIV.get(0).getTag();
            if (card.cardType != firstCard.cardType) {
                boolean hasCard = false;
                for (Card c : player1Cards) {
                    if (c.cardType == firstCard.cardType)
                        hasCard = true;
                }

                if (hasCard) {
                    // The toast joins the suit's string form with its icon tag, so it shows the
                    // suit both as text and as an icon.
                    showToast("You must throw a " + firstCard.cardType + cardTypeToResName(firstCard.cardType) + " card");
                    return;
                }
            }
        }

        downAllPlayerCards();

        throwCard(card, Player.PLAYER_1, ivIndex, animate);

        // Stepping i back after each removal re-checks the element that has moved into slot i, so
        // every equal card is removed.
        for (int i = 0; i < player1Cards.size(); i++) {
            if (player1Cards.get(i).equals(card)) {
                player1Cards.remove(i);
                i--;
            }
        }

        refreshPlayerCardViews(true);
    }

    /**
     * These controls are bound in onCreate together with the other views.
     */
    private ImageView ivEffects;
    private ImageView ivMusic;
    private ImageView ivPlayer1TurnIndicator;
    private ImageView gold;

    /**
     * Called from onResume: starts or stops background music according to the stored background
     * preference, which defaults to on.
     */
    public void initializeSounds()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("sound", Context.MODE_PRIVATE);

        if (sharedPreferences.getBoolean("background", true))
        {
            startSound();
        }
        else
        {
            stopSound();
        }

        if (sharedPreferences.getBoolean("effects", true))
        {
        }
    }

    /**
     * Lowers every raised card to the resting line with a 100 ms slide down from one block above.
     * It clears isUp on every tagged card, raised or not, so the next tap on any card raises it
     * instead of throwing it.
     */
    private void downAllPlayerCards() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    downAllPlayerCards();
                }
            }, 1000);
            return;
        }
        // down other active player cards
        for (final ImageView iv : playerImageViews) {

            if (iv.getTag() != null) {
                if (((Card) iv.getTag()).isUp) {
                    iv.setTranslationY(screenHeight - playerCardHeight);
                    TranslateAnimation anim = new TranslateAnimation(0, 0, -singleBlockSize, 0);
                    anim.setDuration(100);
                    anim.setFillAfter(true);
                    iv.startAnimation(anim);
                }
                ((Card) iv.getTag()).isUp = false;
            }
        }
    }


    /**
     * Clearing paused lets the re-posted guarded callbacks go ahead on their next one-second
     * check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        initializeSounds ();
    }

    /**
     * Setting paused makes guarded methods wait instead of running; background music stops until
     * onResume restarts it.
     */
    @Override
    public void onPause() {

        super.onPause ();

        paused = true;

        stopSound();
    }

    public void startSound() {
        GameSoundManager.startBackgroundSound2 (this);
    }

    public void stopSound() {
        GameSoundManager.stopBackgroundSound ();
    }

    /**
     * Lays out three face-down cards whose values are 2, 3 and 5 in a random order, each with a
     * random suit. Tapping one flips it to show its value, which becomes the user's target. The
     * other two seats get the remaining targets, and the deal starts two seconds later.
     */
    private void showFirstTurnCardSelector() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFirstTurnCardSelector();
                }
            }, 1000);
            return;
        }
        // Each key is one ordering of the digits 2, 3 and 5. Its first, middle and last digits
        // become the values of the left, centre and right cards, so the three cards always carry
        // 2, 3 and 5. Example: 352 gives left 3, centre 5, right 2.
        int[] values = new int[] {235, 253, 325, 352, 523, 532};
        Card.CardType[] suits = new Card.CardType[] {Card.CardType.HEARTS, Card.CardType.SPADES, Card.CardType.CLUBS, Card.CardType.DIAMONDS};

        int key = values[random.nextInt(values.length)];

        int v1, v2, v3;
        // Each digit is read from the key's decimal string and mapped to 2 or 3, with any other
        // digit mapped to 5.
        v1 = ( (""+key).startsWith("2") ? 2 : ((""+key).startsWith("3") ? 3 : 5) );
        Card card1 = new Card(suits[random.nextInt(suits.length)], v1);
        v2 = ( (""+key).substring(1, 2).equals("2") ? 2 : ((""+key).substring(1, 2).equals("3") ? 3 : 5) );
        Card card2 = new Card(suits[random.nextInt(suits.length)], v2);
        v3 = ( (""+key).endsWith("2") ? 2 : ((""+key).endsWith("3") ? 3 : 5) );
        Card card3 = new Card(suits[random.nextInt(suits.length)], v3);

        centerCardViewLeft.setTag(card1);
        centerCardView.setTag(card2);
        centerCardViewRight.setTag(card3);

        // One listener serves all three cards and reads the chosen card from the tapped view's
        // tag.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                final ImageView iv = (ImageView)view;
                final Card card = (Card)iv.getTag();
                // The Runnable passed to the 3D rotation sets the card's face image and mirrors
                // the view vertically with a scale of -1; the scale is set back to 1 when the deal
                // starts.
                Rotate3DAnimation anim = new Rotate3DAnimation(Rotate3DAnimation.Rotate.RIGHT, Rotate3DAnimation.Angle.FROM_DEGREES_0, 500, true, new Runnable() {
                    @Override
                    public void run() {
                        iv.setImageResource(card.getImageResource(SinglePlayerGameplay.this));
                        iv.setScaleY(-1);
                    }
                });

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(final Animation animation) {

                        // Targets are assigned in a cycle: a user target of 2 gives player 2 a 5
                        // and player 3 a 3; 3 gives 2 and 5; 5 gives 3 and 2. Each target is used
                        // exactly once, and they always add up to 10, the number of tricks in a
                        // deal.
                        tvSelectCardInstruction.setText("Your Target: " + card.value);
                        player1Target = card.value;
                        if (player1Target == 2) {
                            player2Target = 5;
                        }
                        else if (player1Target == 3) {
                            player2Target = 2;
                        }
                        else {
                            player2Target = 3;
                        }

                        if (player2Target == 2) {
                            player3Target = 5;
                        }
                        else if (player2Target == 3) {
                            player3Target = 2;
                        }
                        else {
                            player3Target = 3;
                        }

                        // The chosen card stays visible for two seconds before the view is
                        // restored and the deal starts.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iv.setScaleY(1);
                                animation.setFillAfter(false);

                                distributeCards();
                            }
                        }, 2000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                anim.setFillAfter(true);
                view.startAnimation(anim);

                // Listeners are removed right after the first tap, so only one card can be picked
                // and the flip cannot be started twice.
                centerCardViewLeft.setOnClickListener(null);
                centerCardView.setOnClickListener(null);
                centerCardViewRight.setOnClickListener(null);

                if (effectsSoundOn) GameSoundManager.playEffect(SinglePlayerGameplay.this, R.raw.card_flip);
            }
        };

        centerCardViewLeft.setOnClickListener(onClickListener);
        centerCardView.setOnClickListener(onClickListener);
        centerCardViewRight.setOnClickListener(onClickListener);
    }

    /**
     * Builds the 30-card deck: hearts and spades from 7 to 14, clubs and diamonds from 8 to 14, so
     * 8 + 8 + 7 + 7 = 30, ten for each seat. cardValueToName shows 11 to 14 as J, Q, K and A.
     */
    private ArrayList<Card> getAllCards() {
        ArrayList<Card> cards = new ArrayList<>();

        for (int i = 7; i < 15; i++) cards.add(new Card(Card.CardType.HEARTS, i));
        for (int i = 7; i < 15; i++) cards.add(new Card(Card.CardType.SPADES, i));
        for (int i = 8; i < 15; i++) cards.add(new Card(Card.CardType.CLUBS, i));
        for (int i = 8; i < 15; i++) cards.add(new Card(Card.CardType.DIAMONDS, i));

        return cards;
    }

    /**
     * Prepares the next round by rotating targets: the user takes player 2's old target, and the
     * others follow the same cycle as the first pick. Example: 2, 5, 3 becomes 5, 3, 2. Turn,
     * trump and last winner are cleared so switchTurn gives the first lead to the new target-5
     * seat, and the deal starts one second later.
     */
    private void switchTargets() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchTargets();
                }
            }, 1000);
            return;
        }
        player1Target = player2Target;

        currentPlayerTurn = null;
        currentTrump = null;
        lastWonPlayer = null;

        if (player1Target == 2) {
            player2Target = 5;
        }
        else if (player1Target == 3) {
            player2Target = 2;
        }
        else {
            player2Target = 3;
        }

        if (player2Target == 2) {
            player3Target = 5;
        }
        else if (player2Target == 3) {
            player3Target = 2;
        }
        else {
            player3Target = 3;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                distributeCards();
            }
        }, 1000);
    }

    /**
     * Starts a new deal. It resets the table, labels, hands, won hands, trick counts, trump and
     * deck. If a round has just finished, that round is archived as a tappable history row and the
     * user earns gold for extra tricks. A redeal after a seat lacked trump arrives with
     * thisGameRound null, so no round is archived twice. It ends by starting the first dealing
     * batch.
     */
    private void distributeCards() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    distributeCards();
                }
            }, 1000);
            return;
        }

        centerCardViewLeft.setVisibility(View.GONE);
        centerCardView.setVisibility(View.VISIBLE);
        centerCardViewRight.setVisibility(View.GONE);

        tvPlayer1Name.setVisibility(View.VISIBLE);
        tvPlayer2Name.setVisibility(View.VISIBLE);
        tvPlayer3Name.setVisibility(View.VISIBLE);

        llWonHands.removeAllViews();
        player1WonHands = new ArrayList<Card[]>();
        llShowWonHands.setVisibility(View.GONE);

        tvPlayer1Target.setVisibility(View.VISIBLE);
        tvPlayer2Target.setVisibility(View.VISIBLE);
        tvPlayer3Target.setVisibility(View.VISIBLE);
        ivTopLeftPlayer.setVisibility(View.VISIBLE);
        ivTopRightPlayer.setVisibility(View.VISIBLE);
        ivPlayer1TurnIndicator.setVisibility(View.GONE);
        tvPlayer1Turn.setVisibility(View.GONE);

        llTrumpSelector.setVisibility(View.GONE);
        tvTrump.setVisibility(View.GONE);
        ivTrump.setVisibility(View.GONE);
        tvSelectCardInstruction.setVisibility(View.GONE);

        centerCardView.setImageResource(R.drawable.card_back);
        ivTopLeftPlayer.setImageBitmap(null);
        ivTopRightPlayer.setImageBitmap(null);

        for (int i = 0; i < playerImageViews.length; i++) {
            playerImageViews[i].setImageBitmap(null);
            playerImageViews[i].setVisibility(View.GONE);
        }

        // Trick counts go back to zero before the labels are redrawn, so each label reads 0 over
        // its target.
        player1Won = 0;
        player2Won = 0;
        player3Won = 0;
        tvPlayer1Target.setText("Your Target: " + player1Won + "/" + player1Target);
        tvPlayer2Target.setText(player2Won + "/" + player2Target);
        tvPlayer3Target.setText(player3Won + "/" + player3Target);

        allCards = getAllCards();
        player1Cards = new ArrayList<>();
        player2Cards = new ArrayList<>();
        player3Cards = new ArrayList<>();
        pastCards = new ArrayList<>();

        currentTrump = null;

        // Archives the round that just ended. Its row shows the round number and won minus target
        // for each seat.
        if (thisGameRound != null) {
            gameHistory.add(thisGameRound);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            View view = View.inflate(this, R.layout.game_history_item, null);
            view.setLayoutParams(params);

            view.setTag(thisGameRound);

            TextView tvGameNo = (TextView)view.findViewById(R.id.tvGameNo);
            TextView tvPlayer1Score = (TextView)view.findViewById(R.id.tvPlayer1Score);
            TextView tvPlayer2Score = (TextView)view.findViewById(R.id.tvPlayer2Score);
            TextView tvPlayer3Score = (TextView)view.findViewById(R.id.tvPlayer3Score);

            tvGameNo.setTextSize(textSize);
            tvPlayer1Score.setTextSize(textSize);
            tvPlayer2Score.setTextSize(textSize);
            tvPlayer3Score.setTextSize(textSize);

            // Scores are won minus target. Example: 4 tricks against a target of 3 shows 1; 1
            // trick against 3 shows -2.
            tvGameNo.setText("" +thisGameRound.roundNumber);
            tvPlayer1Score.setText("" + (thisGameRound.player1Won - thisGameRound.player1Target));
            tvPlayer2Score.setText(""+(thisGameRound.player2Won - thisGameRound.player2Target));
            tvPlayer3Score.setText(""+(thisGameRound.player3Won - thisGameRound.player3Target));

            ((LinearLayout)findViewById(R.id.llHistory)).addView(view, params);
            // The scroll waits until after layout so that the new row is included when scrolling
            // to the bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            // Tapping a history row opens that round's full log of moves.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameRound round = (GameRound)view.getTag();
                    fillGameHistory(round);
                }
            });

            // set gold
            if (thisGameRound.player1Won - thisGameRound.player1Target > 0) {

                // The user earns 100 gold per trick above target. Example: 5 tricks against a
                // target of 3 adds 200. The label shows + 200 while it grows to double size around
                // its centre for one second, then shows the new total.
                int diff = thisGameRound.player1Won - thisGameRound.player1Target;
                addGold(diff * 100);

                ScaleAnimation anim = new ScaleAnimation(1, 2, 1, 2, textGold.getWidth() / 2, textGold.getHeight() / 2);
                anim.setDuration(1000);
                anim.setFillAfter(false);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        textGold.setText(goldIntToString(getSavedGold()));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                textGold.setText("+ " + diff * 100);
                textGold.startAnimation(anim);

                if (effectsSoundOn) GameSoundManager.playEffect(this, R.raw.coins);
            }
        }

        // The debt labels show the latest archived round, or zeros before the first one.
        if (gameHistory.size() > 0)
            calculateDebts(gameHistory.get(gameHistory.size() - 1));
        else
            calculateDebts(null);

        // thisGameRound stays null until onDistributionFinished confirms every seat has trump.
        thisGameRound = null;

        // First batch of five cards per seat; the second batch is started by
        // onDistributionFinished once trump is chosen.
        showCardDistributionAnimation();
    }

    /**
     * Vibrates for ms milliseconds, but only when vibration is turned on in the saved settings.
     */
    private void vibrate(int ms) {
        if (vibrateOn) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(ms);
        }
    }

    /**
     * Fills the history panel with one text row per logged move of the given round, turning img
     * tags into suit icons. It puts a 1 px line between rows but not after the last one, sets the
     * title and shows the panel.
     */
    private void fillGameHistory(GameRound round) {
        llGameHistory.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

        for (int i = 0; i < round.fullGameHistory.size(); i++) {

            String html = round.fullGameHistory.get(i);

            TextView tv = new TextView(this);
            tv.setLayoutParams(params);
            tv.setTextColor(Color.parseColor("#ffab56"));
            tv.setTextSize(textSize * 0.8f);
            tv.setPadding(10, 10, 10, 10);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(Html.fromHtml(html, new URLImageParser(this), null));

            llGameHistory.addView(tv);

            if (i < round.fullGameHistory.size()-1) {
                View v = new View(this);
                v.setBackgroundColor(Color.parseColor("#ffab56"));
                v.setLayoutParams(params2);
                llGameHistory.addView(v);
            }
        }

        tvGameHistoryTitle.setText("Game # " + round.roundNumber + " History");

        rlGameHistory.setVisibility(View.VISIBLE);
    }

    /**
     * Adds amount to the gold stored as a long under gold in the sound preferences. It reads, adds
     * and writes with commit, starting from 0 when nothing is stored.
     */
    private void addGold(long amount) {
        SharedPreferences sharedPreferences = getSharedPreferences("sound", Context.MODE_PRIVATE);
        long gold = sharedPreferences.getLong("gold", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("gold", gold+amount);
        editor.commit();
    }

    /**
     * Shortens gold for the label: values under 1000 are shown as they are, and larger values are
     * divided into K, M or B with two decimals. Example: 999 gives 999, 1500 gives 1.50 K and
     * 2,500,000 gives 2.50 M.
     */
    private String goldIntToString(long value) {
        String gold = "";
        if (value < 1000) {
            gold = "" + value;
        }
        else if (value < 1000 * 1000) {
            double truncatedValue = ((double)value/1000);
            gold = String.format  (Locale.getDefault(), "%.2f K", truncatedValue);
        }
        else if (value < 1000 * 1000 * 1000) {
            double truncatedValue = ((double)value/1000/1000);
            gold = String.format  (Locale.getDefault(), "%.2f M", truncatedValue);
        }
        else {
            double truncatedValue = ((double)value/1000/1000/1000);
            gold = String.format  (Locale.getDefault(), "%.2f B", truncatedValue);
        }

        // Removing .00 drops empty decimals. Example: 2000 is formatted as 2.00 K and shown as 2
        // K.
        return gold.replace(".00", "");
    }

    /**
     * Puts a comma before every third digit, counting from the right, except in front of the first
     * digit. Example for a non-negative value: 1234567 becomes 1,234,567 and 123 stays 123.
     */
    private String getCommaSeparatedValue(long value) {
        String val = value + "";

        char[] chars = val.toCharArray();
        int count = 0;
        String newVal = "";
        for (int i=chars.length-1; i>=0; i--) {
            newVal = chars[i] + newVal;
            count++;

            if (count == 3 && i>0) {
                count = 0;
                newVal = "," + newVal;
            }
        }

        return newVal;
    }

    /**
     * Reads the stored gold, or 0 if none has been saved yet.
     */
    private long getSavedGold() {
        SharedPreferences sharedPreferences = getSharedPreferences("sound", Context.MODE_PRIVATE);
        long gold = sharedPreferences.getLong("gold", 0);
        return gold;
    }

    /**
     * Shows won minus target for each seat, or 0 for all when there is no round. A round that has
     * just been created shows minus each target. Example: targets 5, 3, 2 with no tricks show -5,
     * -3, -2.
     */
    private void calculateDebts(GameRound gameRound) {
        if (gameRound == null) {
            tvPlayer1Debts.setText("0");
            tvPlayer2Debts.setText("0");
            tvPlayer3Debts.setText("0");
            return;
        }
        tvPlayer1Debts.setText("" + (gameRound.player1Won - gameRound.player1Target));
        tvPlayer2Debts.setText("" + (gameRound.player2Won - gameRound.player2Target));
        tvPlayer3Debts.setText("" + (gameRound.player3Won - gameRound.player3Target));
    }

    /**
     * Schedules 15 deal animations, one every 200 ms from 200 to 3000 ms. The seats take turns in
     * the order player 2, player 3, user, so each seat gets five cards. Each run deals half a
     * hand, so a deal needs two runs: one from distributeCards and one after trump is chosen.
     */
    private void showCardDistributionAnimation() {

        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCardDistributionAnimation();
                }
            }, 1000);
            return;
        }

        // seat steps 1, 2, 3 and wraps, so after 15 steps each seat has received five cards.
        int seat = 1;
        for (int i = 0; i < 15; i++) {
            final int index = i;

            // seat cycles 1, 2, 3: player 2, player 3, player 1. Delays are 200, 400, up to 3000 ms.
            if (seat == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each dealt card flies from the centre a third of the screen toward its
                        // seat and is tilted to match the seat: 315 degrees for player 2, 45 for
                        // player 3 and 0 for the user.
                        animateImageView(R.drawable.card_back, 0, -(screenWidth / 3), 0, -(screenHeight / 3), 315, Player.PLAYER_2);
                    }
                }, (i + 1) * (200));
            }
            else if (seat == 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateImageView(R.drawable.card_back, 0, (screenWidth / 3), 0, -(screenHeight / 3), 45, Player.PLAYER_3);
                    }
                }, (index + 1) * (200));
            }
            else if (seat == 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateImageView(R.drawable.card_back, 0, 0, 0, screenHeight / 3, 0, Player.PLAYER_1);
                    }
                }, (index + 1) * (200));
            }

            seat++;
            if (seat > 3) seat = 1;
        }
    }

    /**
     * Cards on the table in throw order, up to three. Each view's tag is a copy of the card with
     * thrownBy set. playWinningAnimation clears it at the end of each trick.
     */
    private ArrayList<ImageView> thrownCardIV = new ArrayList<>();

    /**
     * Logs each seat's current hand to the round's history as a count and a list of suit icons and
     * values. It needs thisGameRound to be set. Player 3's entries are separated by a spaced bar,
     * the other two by a bare bar.
     */
    private void printPlayerCardsInHistory() {
        String str = "";
        for (int i = 0; i < player1Cards.size(); i++) {
            Card c = player1Cards.get(i);
            str += cardTypeToResName(c.cardType) + cardValueToName(c.value);
            if (i < player1Cards.size()-1) str += "|";
        }
        thisGameRound.fullGameHistory.add("Player 1 Has " + player1Cards.size() + " Cards:<br>" + str);

        str = "";
        for (int i = 0; i < player2Cards.size(); i++) {
            Card c = player2Cards.get(i);
            str += cardTypeToResName(c.cardType) + cardValueToName(c.value);
            if (i < player2Cards.size()-1) str += "|";
        }

        thisGameRound.fullGameHistory.add("Player 2 Has " + player2Cards.size() + " Cards:<br>" + str);

        str = "";
        for (int i = 0; i < player3Cards.size(); i++) {
            Card c = player3Cards.get(i);
            str += cardTypeToResName(c.cardType) + cardValueToName(c.value);
            if (i < player3Cards.size()-1) str += " | ";
        }
        thisGameRound.fullGameHistory.add("Player 3 Has " + player3Cards.size() + " Cards:<br>" + str);
    }

    /**
     * Builds an img tag naming the suit's icon drawable, for use in toasts and the history log.
     * Any value other than hearts, spades or clubs, including null, gives the diamonds icon.
     */
    private String cardTypeToResName(Card.CardType cardType) {
        String icon = (cardType == Card.CardType.HEARTS ? "ic_hearts" : (cardType == Card.CardType.SPADES ? "ic_spades" : (cardType == Card.CardType.CLUBS ? "ic_clubs" : "ic_diamonds")));
        return "<img src='" + icon + "'/>";
    }

    /**
     * Names face values: 11 gives J, 12 Q, 13 K and 14 A; any other value is shown as its number.
     * Example: 10 gives 10.
     */
    private String cardValueToName(int value) {
        return (value == 11 ? "J" : (value == 12 ? "Q" : (value == 13 ? "K" : (value == 14 ? "A" : value + "" ))));
    }


    /**
     * Plays the flight of one dealt card back, then deals a random card from the deck to player
     * when the flight ends and redraws the hands. The flying view copies the centre card's
     * laid-out size, so it must run after layout. When all seats reach five, and again when all
     * reach ten, it runs onDistributionFinished.
     */
    private void animateImageView(final int img, int fromX, int toX, int fromY, int toY, float rotation, final Player player) {
        if (leftGame) return;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(centerCardView.getWidth(), centerCardView.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        final ImageView iv1 = new ImageView(this);
        iv1.setLayoutParams(params);
        iv1.setImageResource(img);
        iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv1.setRotation(rotation);

        rlThrownCard.addView(iv1);

        final TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (leftGame) return;
                rlThrownCard.removeView(iv1);

                // Picking a random index from the shrinking deck deals each of the 30 cards
                // exactly once across the two batches.
                int x = random.nextInt(allCards.size());

                if (player == Player.PLAYER_1) {
                    player1Cards.add(allCards.get(x));
                } else if (player == Player.PLAYER_2) {
                    player2Cards.add(allCards.get(x));
                } else if (player == Player.PLAYER_3) {
                    player3Cards.add(allCards.get(x));
                }
                allCards.remove(x);

                refreshPlayerCardViews(true);

                // first half of the deal is complete
                if (player1Cards.size() == 5 && player2Cards.size() == 5 && player3Cards.size() == 5) {
                    onDistributionFinished.run();
                }
                // second half of the deal is complete
                else if (player1Cards.size() == 10 && player2Cards.size() == 10 && player3Cards.size() == 10) {
                    onDistributionFinished.run();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        iv1.startAnimation(anim);

        // Each dealt card plays the slide effect when effects are on.
        if (effectsSoundOn) GameSoundManager.playEffect(this, R.raw.card_slide);
    }

    /**
     * Settles the previous round one transfer at a time. It looks, in seat order 1, 2, 3, for the
     * first seat whose tricks plus cards already pulled from it are below its target. Then it
     * looks for the first other seat whose tricks minus cards already pushed are above its target.
     * That creditor pulls the smaller of surplus and shortfall through pullCards, which calls back
     * here when done. When no seat falls short, the hands are logged and play begins.
     */
    private void settleDebts(final GameRound lastGameRound) {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    settleDebts(lastGameRound);
                }
            }, 1000);
            return;
        }
        if (lastGameRound.player1Won + lastGameRound.pulledFromPlayer1 < lastGameRound.player1Target) {

            // Example with nothing pulled yet: target 5 and 3 tricks give a shortfall of 2. Player
            // 2 with target 2 and 4 tricks has a surplus of 2 and pulls 2, after which 3 + 2 is no
            // longer below 5.
            int player1lost = (lastGameRound.player1Target - lastGameRound.player1Won + lastGameRound.pulledFromPlayer1);

            if (lastGameRound.player2Won - lastGameRound.pushedFromPlayer2 > lastGameRound.player2Target) {
                // The pull is capped at the shortfall, so a creditor with a bigger surplus takes
                // only what the debtor owes.
                int player2Pulls = (lastGameRound.player2Won - lastGameRound.player2Target - lastGameRound.pushedFromPlayer2);
                if (player2Pulls > player1lost)
                    player2Pulls = player1lost;

                // Both counters are updated before the transfer starts, so the next pass after
                // pullCards sees this debt as paid.
                lastGameRound.pulledFromPlayer1 += player2Pulls;
                lastGameRound.pushedFromPlayer2 += player2Pulls;

                pullCards(Player.PLAYER_1, Player.PLAYER_2, player2Pulls, lastGameRound);

            } else if (lastGameRound.player3Won - lastGameRound.pushedFromPlayer3 > lastGameRound.player3Target) {
                int player3Pulls = (lastGameRound.player3Won - lastGameRound.player3Target - lastGameRound.pushedFromPlayer3);
                if (player3Pulls > player1lost)
                    player3Pulls = player1lost;

                lastGameRound.pulledFromPlayer1 += player3Pulls;
                lastGameRound.pushedFromPlayer3 += player3Pulls;

                pullCards(Player.PLAYER_1, Player.PLAYER_3, player3Pulls, lastGameRound);
            }
        } else if (lastGameRound.player2Won + lastGameRound.pulledFromPlayer2 < lastGameRound.player2Target) {

            int player2lost = (lastGameRound.player2Target - lastGameRound.player2Won + lastGameRound.pulledFromPlayer2);

            if (lastGameRound.player1Won - lastGameRound.pushedFromPlayer1 > lastGameRound.player1Target) {
                int player1Pulls = (lastGameRound.player1Won - lastGameRound.player1Target - lastGameRound.pushedFromPlayer1);
                if (player1Pulls > player2lost)
                    player1Pulls = player2lost;

                lastGameRound.pulledFromPlayer2 += player1Pulls;
                lastGameRound.pushedFromPlayer1 += player1Pulls;

                pullCards(Player.PLAYER_2, Player.PLAYER_1, player1Pulls, lastGameRound);

            } else if (lastGameRound.player3Won - lastGameRound.pushedFromPlayer3 > lastGameRound.player3Target) {
                int player3Pulls = (lastGameRound.player3Won - lastGameRound.player3Target - lastGameRound.pushedFromPlayer3);
                if (player3Pulls > player2lost)
                    player3Pulls = player2lost;

                lastGameRound.pulledFromPlayer2 += player3Pulls;
                lastGameRound.pushedFromPlayer3 += player3Pulls;

                pullCards(Player.PLAYER_2, Player.PLAYER_3, player3Pulls, lastGameRound);
            }
        } else if (lastGameRound.player3Won + lastGameRound.pulledFromPlayer3 < lastGameRound.player3Target) {

            int player3lost = (lastGameRound.player3Target - lastGameRound.player3Won + lastGameRound.pulledFromPlayer3);

            if (lastGameRound.player1Won - lastGameRound.pushedFromPlayer1 > lastGameRound.player1Target) {
                int player1Pulls = (lastGameRound.player1Won - lastGameRound.player1Target - lastGameRound.pushedFromPlayer1);
                if (player1Pulls > player3lost)
                    player1Pulls = player3lost;

                lastGameRound.pulledFromPlayer3 += player1Pulls;
                lastGameRound.pushedFromPlayer1 += player1Pulls;

                pullCards(Player.PLAYER_3, Player.PLAYER_1, player1Pulls, lastGameRound);
            } else if (lastGameRound.player2Won - lastGameRound.pushedFromPlayer2 > lastGameRound.player2Target) {
                int player2Pulls = (lastGameRound.player2Won - lastGameRound.player2Target - lastGameRound.pushedFromPlayer2);
                if (player2Pulls > player3lost)
                    player2Pulls = player3lost;

                lastGameRound.pulledFromPlayer3 += player2Pulls;
                lastGameRound.pushedFromPlayer2 += player2Pulls;

                pullCards(Player.PLAYER_3, Player.PLAYER_2, player2Pulls, lastGameRound);
            }
        }
        else {
            // No seat falls short any more: the post-settlement hands go into the log and
            // switchTurn gives the first lead to the target-5 seat.
            printPlayerCardsInHistory();

            switchTurn();
        }
    }

    /**
     * Horizontal distance between hand slots, set in onCreate to one tenth of the screen width.
     */
    private int playerCardSpacing;

    /**
     * True from the moment a card is thrown until the next turn is handed out, or until the
     * finished trick is cleared. throwPlayerCard refuses input while it is set.
     */
    private boolean isThrowingCard = false;

    /**
     * Moves number cards from the from seat to the to seat and then moves the same number back, so
     * both seats keep their hand size. It logs both moves, animates a card back out and back, and
     * calls settleDebts when done. How cards are chosen depends on who is involved: random picks
     * when the user owes, automatic picks between the two computer seats, and two rounds of taps
     * when the user is the creditor.
     */
    private void pullCards(final Player from, final Player to, final int number, final GameRound lastGameRound) {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullCards(from, to, number, lastGameRound);
                }
            }, 1000);
            return;
        }

        // The instruction line shows who pulls how many cards from whom; it is hidden again when
        // the transfer ends.
        tvPushPullInstruction.setVisibility(View.VISIBLE);

        final String toPlayer = (to == Player.PLAYER_1 ? "You" : (to == Player.PLAYER_2 ? "Player 2" : "Player 3"));
        final String fromPlayer = (from == Player.PLAYER_1 ? "You" : (from == Player.PLAYER_2 ? "Player 2" : "Player 3"));

        // Example message: Player 2 Pulls 2 Cards from You to Settle Debts.
        String msg = (to == Player.PLAYER_1 ? "You Pull" : (to == Player.PLAYER_2 ? "Player 2 Pulls" : "Player 3 Pulls")) + " " + number + " Card"+(number > 1 ? "s" : "")+" from " + (from == Player.PLAYER_1 ? "You" : (from == Player.PLAYER_2 ? "Player 2" : "Player 3")) + " to Settle Debts";
        tvPushPullInstruction.setText(msg);
        thisGameRound.fullGameHistory.add(msg);

        // Slot indices 0 to 9 are drawn without replacement, so the pulled cards are distinct.
        // This requires the debtor to hold at least ten cards, as every seat does right after a
        // deal.
        ArrayList<Integer> arr = new ArrayList<>();
        for (int i = 0; i < 10; i++) arr.add(i);

        if (from == Player.PLAYER_1) {

            final ArrayList<Integer> pullingIndices = new ArrayList<>();
            for (int i = 0; i < number; i++) {
                int x = random.nextInt(arr.size());
                pullingIndices.add(arr.get(x));
                arr.remove(x);
            }

            // move pulling index cards up
            for (int i = 0; i < pullingIndices.size(); i++) {
                // The cards about to be taken are raised one block so the user sees which ones are
                // going, two seconds before the swap.
                playerImageViews[pullingIndices.get(i)].setTranslationY(screenHeight - playerCardHeight - singleBlockSize);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (leftGame) return;
                    String str = "|";
                    for (int i = 0; i < pullingIndices.size(); i++) {
                        // Each pulled card is added to the creditor's hand; it leaves player1Cards
                        // when the give-back loop below overwrites its slot.
                        Card pulledCard = player1Cards.get(pullingIndices.get(i));
                        if (to == Player.PLAYER_2) player2Cards.add(pulledCard);
                        else if (to == Player.PLAYER_3) player3Cards.add(pulledCard);

                        str += cardTypeToResName(pulledCard.cardType) + cardValueToName(pulledCard.value) + "|";
                    }
                    thisGameRound.fullGameHistory.add(toPlayer + " Pulled " + str + " from " + fromPlayer);

                    // For each pulled slot, the creditor gives back its lowest non-trump card,
                    // searched over its hand including the cards it has just pulled. That card
                    // replaces the pulled one at the same index of player1Cards, so the user's
                    // hand stays at ten cards.
                    str = "|";
                    for (int i = 0; i < pullingIndices.size(); i++) {

                        Card pushedCard = null;
                        if (to == Player.PLAYER_2) {
                            int pushingCardIndex = getPushingCardIndex(player2Cards);
                            pushedCard = player2Cards.get(pushingCardIndex);
                            player2Cards.remove(pushingCardIndex);

                        } else if (to == Player.PLAYER_3) {
                            int pushingCardIndex = getPushingCardIndex(player3Cards);
                            pushedCard = player3Cards.get(pushingCardIndex);
                            player3Cards.remove(pushingCardIndex);
                        }

                        if (pushedCard != null) {
                            player1Cards.set(pullingIndices.get(i), pushedCard);
                            str += cardTypeToResName(pushedCard.cardType) + cardValueToName(pushedCard.value) + "|";
                        }
                    }

                    thisGameRound.fullGameHistory.add(toPlayer + " Gave Back " + str + " to " + fromPlayer);

                    // The changed slots are moved off-screen while the card back flies out and
                    // back.
                    for (int i = 0; i < pullingIndices.size(); i++) {
                        playerImageViews[pullingIndices.get(i)].setTranslationY(screenHeight + 100);
                    }

                    // Two legs: a card back flies from the user to the creditor and back, then the
                    // swapped-in cards are shown raised.
                    animatePullPushCards(from, to, new Runnable() {
                        @Override
                        public void run() {
                            //pull/push debts setting complete
                            if (leftGame) return;
                            // show the swapped cards raised
                            for (int i = 0; i < pullingIndices.size(); i++) {
                                // The cards received in the swap are raised for two seconds so the
                                // user can see them.
                                playerImageViews[pullingIndices.get(i)].setTranslationY(screenHeight - playerCardHeight - singleBlockSize);
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tvPushPullInstruction.setVisibility(View.GONE);

                                    for (int i = 0; i < pullingIndices.size(); i++) {
                                        playerImageViews[pullingIndices.get(i)].setTranslationY(screenHeight - playerCardHeight);
                                    }

                                    // After lowering, the hand is redrawn and sorted, and
                                    // settleDebts looks for the next transfer.
                                    refreshPlayerCardViews(true);

                                    settleDebts(lastGameRound);
                                }
                            }, 2000);

                        }
                    }, true);
                }
            }, 2000);
        }
        else if (from == Player.PLAYER_2) {
            // Between the two computer seats everything happens at once: player 3 takes random
            // cards from player 2 and gives back its own lowest non-trump cards into the same
            // slots, then one animation runs before the next settlement step.
            if (to == Player.PLAYER_3) {
                // pick random cards to pull
                final ArrayList<Integer> pullingIndices = new ArrayList<>();
                for (int i = 0; i < number; i++) {
                    int x = random.nextInt(arr.size());
                    pullingIndices.add(arr.get(x));
                    arr.remove(x);
                }

                String str = "|";
                for (int i = 0; i < pullingIndices.size(); i++) {
                    Card pulledCard = player2Cards.get(pullingIndices.get(i));
                    player3Cards.add(pulledCard);
                    str += cardTypeToResName(pulledCard.cardType) + cardValueToName(pulledCard.value) + "|";
                }
                thisGameRound.fullGameHistory.add(toPlayer + " Pulled " + str + " from " + fromPlayer);

                str = "|";

                // Each returned card overwrites a pulled card's index in player2Cards, so player 2
                // keeps its hand size.
                for (int i = 0; i < pullingIndices.size(); i++) {
                    int pushingCardIndex = getPushingCardIndex(player3Cards);
                    Card pushedCard = player3Cards.get(pushingCardIndex);
                    player3Cards.remove(pushingCardIndex);
                    player2Cards.set(pullingIndices.get(i), pushedCard);
                    str += cardTypeToResName(pushedCard.cardType) + cardValueToName(pushedCard.value) + "|";
                }
                thisGameRound.fullGameHistory.add(toPlayer + " Gave Back " + str + " to " + fromPlayer);

                animatePullPushCards(from, to, new Runnable() {
                    @Override
                    public void run() {
                        if (leftGame) return;
                        //pull/push debts setting complete
                        tvPushPullInstruction.setVisibility(View.GONE);

                        settleDebts(lastGameRound);
                    }
                }, true);
            }
            else {
                // The user pulls from player 2 in two stages with the same Done button. First the
                // user chooses number cards from player 2's face-up hand, then chooses number
                // cards to give back from the ten original cards plus the pulled ones. isUp is
                // reused to mark a card as selected in both stages.
                final ArrayList<Card> pullingCards = new ArrayList<>();
                // Tapping toggles a card in or out of the pull list; a selected card drops one
                // block toward the table.
                View.OnClickListener onOtherPlayerImageClicked = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Card card = (Card)view.getTag();
                        if (card.isUp) {
                            for (int i = 0; i < pullingCards.size(); i++) {
                                if (pullingCards.get(i).equals(card)) {
                                    pullingCards.remove(i);
                                    i--;
                                }
                            }
                            card.isUp = false;
                            view.setTranslationY(0);
                        }
                        else {
                            pullingCards.add(card);
                            card.isUp = true;
                            view.setTranslationY(singleBlockSize);
                        }
                    }
                };

                // First press of Done: only an exact selection of number cards is accepted. Then
                // the pulled cards move to the user and the button is rewired for the give-back
                // stage.
                btnPushPullDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pullingCards.size() != number) {
                            showToast("Select " + number + " Cards to pull !");
                            return;
                        }

                        String str = "|";
                        // pull cards from player 2
                        for (int i = 0; i < pullingCards.size(); i++) {
                            Card pulledCard = pullingCards.get(i);
                            pulledCard.isUp = false;

                            // Pulled cards leave player 2 and are added at the end of
                            // player1Cards, after the original ten.
                            player2Cards.remove(pulledCard);
                            player1Cards.add(pulledCard);

                            // Pulled card i is shown raised in pulled slot i, apart from the
                            // original hand.
                            playerPulledImageViews[i].setTag(pulledCard);
                            playerPulledImageViews[i].setImageResource(pulledCard.getImageResource(SinglePlayerGameplay.this));
                            playerPulledImageViews[i].setVisibility(View.VISIBLE);
                            playerPulledImageViews[i].setTranslationY(screenHeight - playerCardHeight - singleBlockSize);

                            str += cardTypeToResName(pulledCard.cardType) + cardValueToName(pulledCard.value) + "|";
                        }
                        thisGameRound.fullGameHistory.add(toPlayer + " Pulled " + str + " from " + fromPlayer);

                        // Cards the user marks to give back, taken from either row; a green tint
                        // marks a selected card.
                        final ArrayList<Card> pushingCards = new ArrayList<>();
                        final View.OnClickListener onPlayerImageClicked = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Card card = (Card)view.getTag();
                                if (card.isUp) {
                                    for (int i = 0; i < pushingCards.size(); i++) {
                                        if (pushingCards.get(i).equals(card)) {
                                            pushingCards.remove(i);
                                            i--;
                                        }
                                    }
                                    card.isUp = false;
                                    ((ImageView)view).setColorFilter(0);
                                }
                                else {
                                    pushingCards.add(card);
                                    card.isUp = true;
                                    ((ImageView)view).setColorFilter(Color.parseColor("#aa00ff00"));
                                }
                            }
                        };

                        // The same toggle for the pulled row, sharing pushingCards so the user can
                        // give back pulled or original cards in any mix.
                        final View.OnClickListener onPlayerPulledImageClicked = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Card card = (Card)view.getTag();
                                if (card.isUp) {
                                    for (int i = 0; i < pushingCards.size(); i++) {
                                        if (pushingCards.get(i).equals(card)) {
                                            pushingCards.remove(i);
                                            i--;
                                        }
                                    }
                                    card.isUp = false;
                                    ((ImageView)view).setColorFilter(0);
                                }
                                else {
                                    pushingCards.add(card);
                                    card.isUp = true;
                                    ((ImageView)view).setColorFilter(Color.parseColor("#aa00ff00"));
                                }
                            }
                        };

                        // Replaces the drag listener during selection. It only takes focus on
                        // press and returns false, so taps still reach the click listeners.
                        View.OnTouchListener doFocus = new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus();

                                return false;
                            }
                        };

                        // The hand row is tagged with the first ten cards of player1Cards, which
                        // are the original hand because the pulled cards were added after them.
                        // Pulled slots take taps only if they hold a tag.
                        for (int i = 0; i < otherPlayerImageViews.length; i++) {
                            otherPlayerImageViews[i].setVisibility(View.GONE);

                            playerImageViews[i].setOnClickListener(onPlayerImageClicked);
                            playerImageViews[i].setOnTouchListener(doFocus);
                            playerImageViews[i].setTag(player1Cards.get(i));
                            playerImageViews[i].setVisibility(View.VISIBLE);
                            playerPulledImageViews[i].setColorFilter(0);
                            playerImageViews[i].setTranslationY(screenHeight - playerCardHeight);
                            ((Card)playerImageViews[i].getTag()).isUp = false;

                            if (playerPulledImageViews[i].getTag() != null) {
                                playerPulledImageViews[i].setOnClickListener(onPlayerPulledImageClicked);
                                playerPulledImageViews[i].setOnTouchListener(doFocus);
                            }
                            else {
                                playerPulledImageViews[i].setOnClickListener(null);
                            }
                        }

                        // Second press of Done: an exact count of number cards must be chosen.
                        // They move to player 2, which brings the user back to ten cards, and then
                        // the normal game layout comes back.
                        btnPushPullDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (pushingCards.size() != number) {
                                    showToast("Select " + number + " Cards to give back !");
                                    return;
                                }

                                String str = "|";
                                // push cards to player 2
                                for (int i = 0; i < pushingCards.size(); i++) {
                                    Card pushedCard = pushingCards.get(i);
                                    // Removal goes by card equality, so a pulled card can be given
                                    // back just like an original one.
                                    player1Cards.remove(pushedCard);
                                    player2Cards.add(pushedCard);

                                    str += cardTypeToResName(pushedCard.cardType) + cardValueToName(pushedCard.value) + "|";
                                }
                                thisGameRound.fullGameHistory.add(toPlayer + " Gave Back " + str + " to " + fromPlayer);

                                // Brings back the labels and stacks that were hidden for the
                                // selection screen and hides the Done button.
                                tvPlayer3Name.setVisibility(View.VISIBLE);
                                ivTopLeftPlayer.setVisibility(View.VISIBLE);
                                ivTopRightPlayer.setVisibility(View.VISIBLE);
                                btnPushPullDone.setVisibility(View.GONE);

                                tvPlayer1Target.setVisibility(View.VISIBLE);
                                tvPlayer2Target.setVisibility(View.VISIBLE);
                                tvPlayer3Target.setVisibility(View.VISIBLE);

                                // Hides both selection rows and puts the top row back at
                                // translation 0 and the pulled row off-screen.
                                for (int i = 0; i < otherPlayerImageViews.length; i++) {
                                    otherPlayerImageViews[i].setVisibility(View.GONE);
                                    playerPulledImageViews[i].setVisibility(View.GONE);

                                    otherPlayerImageViews[i].setTranslationY(0);
                                    playerPulledImageViews[i].setTranslationY(screenHeight);
                                    playerPulledImageViews[i].setOnClickListener(null);
                                }

                                // Listeners are reset before the refresh because the reset clears
                                // tags and the refresh sets them again from the new hand.
                                resetPlayerImageClickListeners();
                                refreshPlayerCardViews(true);

                                // After the animation, each card the user pulled and kept is
                                // raised for two seconds.
                                animatePullPushCards(from, to, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (leftGame) return;
                                        tvPushPullInstruction.setVisibility(View.GONE);

                                        // turn up newly pulled cards
                                        for (int i = 0; i < playerImageViews.length; i++) {
                                            if (playerImageViews[i].getTag() != null) {
                                                Card card = (Card)playerImageViews[i].getTag();
                                                // Matching goes by equality with pullingCards, so a
                                                // pulled card that was given straight back is not in
                                                // the hand and stays down.
                                                for (Card c : pullingCards) {
                                                    if (c.equals(card)) {
                                                        playerImageViews[i].setTranslationY(screenHeight - playerCardHeight - singleBlockSize);
                                                        ((Card)playerImageViews[i].getTag()).isUp = true;
                                                    }
                                                }
                                            }
                                        }

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // down all cards
                                                for (int i = 0; i < playerImageViews.length; i++) {
                                                    // Every card is lowered and unmarked before the next
                                                    // settlement step, so none stays selected.
                                                    playerImageViews[i].setTranslationY(screenHeight - playerCardHeight);
                                                    ((Card)playerImageViews[i].getTag()).isUp = false;
                                                }

                                                settleDebts(lastGameRound);
                                            }
                                        }, 2000);

                                    }
                                }, true);
                            }
                        });
                    }
                });

                // The table tap is turned off so it does not lower cards during selection;
                // resetPlayerImageClickListeners turns it back on.
                rlThrownCard.setOnClickListener(null);

                // The selection screen hides the stacks, targets and player 3's name and shows the
                // Done button.
                tvPlayer3Name.setVisibility(View.GONE);
                ivTopLeftPlayer.setVisibility(View.GONE);
                ivTopRightPlayer.setVisibility(View.GONE);
                btnPushPullDone.setVisibility(View.VISIBLE);

                tvPlayer1Target.setVisibility(View.GONE);
                tvPlayer2Target.setVisibility(View.GONE);
                tvPlayer3Target.setVisibility(View.GONE);

                // The user's hand row is moved away, and the top row shows player 2's first ten
                // cards face up as pull choices.
                for (int i = 0; i < otherPlayerImageViews.length; i++) {
                    playerImageViews[i].setVisibility(View.GONE);
                    playerImageViews[i].setTranslationY(screenHeight);

                    otherPlayerImageViews[i].setOnClickListener(onOtherPlayerImageClicked);
                    otherPlayerImageViews[i].setVisibility(View.VISIBLE);
                    otherPlayerImageViews[i].setTag(player2Cards.get(i));
                    otherPlayerImageViews[i].setImageResource(player2Cards.get(i).getImageResource(this));
                }
            }
        }
        else if (from == Player.PLAYER_3) {
            // The same as the player 2 to player 3 case with the seats reversed: player 2 takes
            // random cards from player 3 and gives back its lowest non-trump cards into the same
            // slots.
            if (to == Player.PLAYER_2) {
                // pick random cards to pull
                final ArrayList<Integer> pullingIndices = new ArrayList<>();
                for (int i = 0; i < number; i++) {
                    int x = random.nextInt(arr.size());
                    pullingIndices.add(arr.get(x));
                    arr.remove(x);
                }


                String str = "|";

                for (int i = 0; i < pullingIndices.size(); i++) {
                    Card pulledCard = player3Cards.get(pullingIndices.get(i));
                    player2Cards.add(pulledCard);
                    str += cardTypeToResName(pulledCard.cardType) + cardValueToName(pulledCard.value) + "|";
                }
                thisGameRound.fullGameHistory.add(toPlayer + " Pulled " + str + " from " + fromPlayer);

                str = "|";

                for (int i = 0; i < pullingIndices.size(); i++) {
                    int pushingCardIndex = getPushingCardIndex(player2Cards);
                    Card pushedCard = player2Cards.get(pushingCardIndex);
                    player2Cards.remove(pushingCardIndex);
                    player3Cards.set(pullingIndices.get(i), pushedCard);
                    str += cardTypeToResName(pushedCard.cardType) + cardValueToName(pushedCard.value) + "|";
                }
                thisGameRound.fullGameHistory.add(toPlayer + " Gave Back " + str + " to " + fromPlayer);

                animatePullPushCards(from, to, new Runnable() {
                    @Override
                    public void run() {
                        if (leftGame) return;
                        //pull/push debts setting complete
                        tvPushPullInstruction.setVisibility(View.GONE);
                        settleDebts(lastGameRound);
                    }
                }, true);
            }
            else {
                // The same two-stage selection as the player 2 case, but cards are pulled from and
                // given back to player3Cards.
                final ArrayList<Card> pullingCards = new ArrayList<>();
                View.OnClickListener onOtherPlayerImageClicked = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Card card = (Card)view.getTag();
                        if (card.isUp) {
                            for (int i = 0; i < pullingCards.size(); i++) {
                                if (pullingCards.get(i).equals(card)) {
                                    pullingCards.remove(i);
                                    i--;
                                }
                            }
                            card.isUp = false;
                            view.setTranslationY(0);
                        }
                        else {
                            pullingCards.add(card);
                            card.isUp = true;
                            view.setTranslationY(singleBlockSize);
                        }
                    }
                };

                // As in the player 2 case, the first press requires exactly number selected cards
                // and moves them to the end of player1Cards.
                btnPushPullDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pullingCards.size() != number) {
                            showToast("Select " + number + " Cards to pull !");
                            return;
                        }

                        String str = "|";
                        // pull cards from player 3
                        for (int i = 0; i < pullingCards.size(); i++) {
                            Card pulledCard = pullingCards.get(i);
                            pulledCard.isUp = false;

                            player3Cards.remove(pulledCard);
                            player1Cards.add(pulledCard);

                            playerPulledImageViews[i].setTag(pulledCard);
                            playerPulledImageViews[i].setImageResource(pulledCard.getImageResource(SinglePlayerGameplay.this));
                            playerPulledImageViews[i].setVisibility(View.VISIBLE);
                            playerPulledImageViews[i].setTranslationY(screenHeight - playerCardHeight - singleBlockSize);

                            str += cardTypeToResName(pulledCard.cardType) + cardValueToName(pulledCard.value) + "|";
                        }
                        thisGameRound.fullGameHistory.add(toPlayer + " Pulled " + str + " from " + fromPlayer);

                        final ArrayList<Card> pushingCards = new ArrayList<>();
                        final View.OnClickListener onPlayerImageClicked = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Card card = (Card)view.getTag();
                                if (card.isUp) {
                                    for (int i = 0; i < pushingCards.size(); i++) {
                                        if (pushingCards.get(i).equals(card)) {
                                            pushingCards.remove(i);
                                            i--;
                                        }
                                    }
                                    card.isUp = false;
                                    ((ImageView)view).setColorFilter(0);
                                }
                                else {
                                    pushingCards.add(card);
                                    card.isUp = true;
                                    ((ImageView)view).setColorFilter(Color.parseColor("#aa00ff00"));
                                }
                            }
                        };

                        final View.OnClickListener onPlayerPulledImageClicked = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Card card = (Card)view.getTag();
                                if (card.isUp) {
                                    for (int i = 0; i < pushingCards.size(); i++) {
                                        if (pushingCards.get(i).equals(card)) {
                                            pushingCards.remove(i);
                                            i--;
                                        }
                                    }
                                    card.isUp = false;
                                    ((ImageView)view).setColorFilter(0);
                                }
                                else {
                                    pushingCards.add(card);
                                    card.isUp = true;
                                    ((ImageView)view).setColorFilter(Color.parseColor("#aa00ff00"));
                                }
                            }
                        };

                        View.OnTouchListener doFocus = new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus();

                                return false;
                            }
                        };

                        for (int i = 0; i < otherPlayerImageViews.length; i++) {
                            otherPlayerImageViews[i].setVisibility(View.GONE);

                            playerImageViews[i].setOnClickListener(onPlayerImageClicked);
                            playerImageViews[i].setOnTouchListener(doFocus);
                            playerImageViews[i].setTag(player1Cards.get(i));
                            playerImageViews[i].setVisibility(View.VISIBLE);
                            playerPulledImageViews[i].setColorFilter(0);
                            playerImageViews[i].setTranslationY(screenHeight - playerCardHeight);
                            ((Card)playerImageViews[i].getTag()).isUp = false;

                            if (playerPulledImageViews[i].getTag() != null) {
                                playerPulledImageViews[i].setOnClickListener(onPlayerPulledImageClicked);
                                playerPulledImageViews[i].setOnTouchListener(doFocus);
                            }
                            else {
                                playerPulledImageViews[i].setOnClickListener(null);
                            }
                        }

                        // As in the player 2 case, the second press requires exactly number cards
                        // and returns them to player 3 before the layout is restored.
                        btnPushPullDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (pushingCards.size() != number) {
                                    showToast("Select " + number + " Cards to give back !");
                                    return;
                                }

                                String str = "|";

                                // push cards to player 3
                                for (int i = 0; i < pushingCards.size(); i++) {
                                    Card pushedCard = pushingCards.get(i);
                                    player1Cards.remove(pushedCard);
                                    player3Cards.add(pushedCard);

                                    str += cardTypeToResName(pushedCard.cardType) + cardValueToName(pushedCard.value) + "|";
                                }
                                thisGameRound.fullGameHistory.add(toPlayer + " Gave Back " + str + " to " + fromPlayer);

                                tvPlayer3Name.setVisibility(View.VISIBLE);
                                ivTopLeftPlayer.setVisibility(View.VISIBLE);
                                ivTopRightPlayer.setVisibility(View.VISIBLE);
                                btnPushPullDone.setVisibility(View.GONE);

                                tvPlayer1Target.setVisibility(View.VISIBLE);
                                tvPlayer2Target.setVisibility(View.VISIBLE);
                                tvPlayer3Target.setVisibility(View.VISIBLE);

                                for (int i = 0; i < otherPlayerImageViews.length; i++) {
                                    otherPlayerImageViews[i].setVisibility(View.GONE);
                                    playerPulledImageViews[i].setVisibility(View.GONE);

                                    otherPlayerImageViews[i].setTranslationY(0);
                                    playerPulledImageViews[i].setTranslationY(screenHeight);
                                    playerPulledImageViews[i].setOnClickListener(null);
                                }

                                resetPlayerImageClickListeners();
                                refreshPlayerCardViews(true);

                                animatePullPushCards(from, to, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (leftGame) return;
                                        tvPushPullInstruction.setVisibility(View.GONE);

                                        // turn up newly pulled cards
                                        for (int i = 0; i < playerImageViews.length; i++) {
                                            if (playerImageViews[i].getTag() != null) {
                                                Card card = (Card)playerImageViews[i].getTag();
                                                for (Card c : pullingCards) {
                                                    if (c.equals(card)) {
                                                        playerImageViews[i].setTranslationY(screenHeight - playerCardHeight - singleBlockSize);
                                                        ((Card)playerImageViews[i].getTag()).isUp = true;
                                                    }
                                                }
                                            }
                                        }

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // down all cards
                                                for (int i = 0; i < playerImageViews.length; i++) {
                                                    playerImageViews[i].setTranslationY(screenHeight - playerCardHeight);
                                                    ((Card)playerImageViews[i].getTag()).isUp = false;
                                                }

                                                settleDebts(lastGameRound);
                                            }
                                        }, 2000);
                                    }
                                }, true);
                            }
                        });
                    }
                });

                rlThrownCard.setOnClickListener(null);

                tvPlayer3Name.setVisibility(View.GONE);
                ivTopLeftPlayer.setVisibility(View.GONE);
                ivTopRightPlayer.setVisibility(View.GONE);
                btnPushPullDone.setVisibility(View.VISIBLE);

                tvPlayer1Target.setVisibility(View.GONE);
                tvPlayer2Target.setVisibility(View.GONE);
                tvPlayer3Target.setVisibility(View.GONE);

                // The top row shows player 3's first ten cards face up as pull choices.
                for (int i = 0; i < otherPlayerImageViews.length; i++) {
                    playerImageViews[i].setVisibility(View.GONE);
                    playerImageViews[i].setTranslationY(screenHeight);

                    otherPlayerImageViews[i].setOnClickListener(onOtherPlayerImageClicked);
                    otherPlayerImageViews[i].setVisibility(View.VISIBLE);
                    otherPlayerImageViews[i].setTag(player3Cards.get(i));
                    otherPlayerImageViews[i].setImageResource(player3Cards.get(i).getImageResource(this));
                }
            }
        }
    }

    /**
     * Flies a card back across the table from one seat to the other. When callback is true, the
     * end of that flight starts the return flight with callback false, and only the return flight
     * runs whenComplete. The user's point is the bottom centre of the table; player 2 is the
     * top-left corner and player 3 the top-right.
     */
    private void animatePullPushCards(final Player from, final Player to, final Runnable whenComplete, final boolean callback) {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePullPushCards(from, to, whenComplete, callback);
                }
            }, 1000);
            return;
        }
        int fromX, fromY, toX, toY;

        if (from == Player.PLAYER_1) {
            fromX = screenWidth / 2;
            fromY = rlThrownCard.getHeight();
        } else if (from == Player.PLAYER_2) {
            fromX = 0;
            fromY = 0;
        } else {
            fromX = screenWidth;
            fromY = 0;
        }

        if (to == Player.PLAYER_1) {
            toX = screenWidth / 2;
            toY = rlThrownCard.getHeight();
        } else if (to == Player.PLAYER_2) {
            toX = 0;
            toY = 0;
        } else {
            toX = screenWidth;
            toY = 0;
        }

        // The flying view has no layout rules, so it sits at the table's top-left corner and the
        // translation below moves it by absolute offsets from there.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

        final ImageView iv = new ImageView(this);
        iv.setLayoutParams(params);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(R.drawable.card_back);
        rlThrownCard.addView(iv);

        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (leftGame) return;
                rlThrownCard.removeView(iv);

                // The first leg starts the reverse leg; the reverse leg finishes by running
                // whenComplete, if any.
                if (callback) {
                    animatePullPushCards(to, from, whenComplete, false);
                } else {
                    if (whenComplete != null) whenComplete.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        iv.startAnimation(anim);

        // Each leg redraws the hands without sorting, so card order does not change during the
        // animation.
        refreshPlayerCardViews(false);
    }

    /**
     * Picks the next seat to play. If it is the user's turn, it shows the blinking indicator and
     * waits for input; for a computer seat it chooses and throws a card one second later. The move
     * is logged to the round history.
     */
    private void switchTurn() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchTurn();
                }
            }, 1000);
            return;
        }
        // At the start of a round the seat with target 5 leads. Example: targets 3, 5, 2 give
        // player 2 the lead.
        if (currentPlayerTurn == null) {
            if (player1Target == 5) currentPlayerTurn = Player.PLAYER_1;
            else if (player2Target == 5) currentPlayerTurn = Player.PLAYER_2;
            else if (player3Target == 5) currentPlayerTurn = Player.PLAYER_3;
        } else {
            // After a trick the winner leads next; lastWonPlayer is cleared so the following turn
            // moves on in seat order.
            if (lastWonPlayer != null) {
                currentPlayerTurn = lastWonPlayer;
                lastWonPlayer = null;
            } else {
                // Within a trick the turn passes user, player 2, player 3 and back to the user.
                if (currentPlayerTurn == Player.PLAYER_1) currentPlayerTurn = Player.PLAYER_2;
                else if (currentPlayerTurn == Player.PLAYER_2) currentPlayerTurn = Player.PLAYER_3;
                else currentPlayerTurn = Player.PLAYER_1;
            }
        }

        String player = (currentPlayerTurn == Player.PLAYER_1 ? "Your" : (currentPlayerTurn == Player.PLAYER_2 ? "Player 2's" : "Player 3's"));
        thisGameRound.fullGameHistory.add(player + " Turn !");

        // It is the user's turn when currentPlayerTurn is player 1, which is what throwPlayerCard
        // checks before accepting a card.
        if (currentPlayerTurn == Player.PLAYER_1) {
            ivPlayer1TurnIndicator.setVisibility(View.VISIBLE);
            tvPlayer1Turn.setVisibility(View.VISIBLE);

            if (effectsSoundOn) GameSoundManager.playEffect(this, R.raw.player_turn);

            vibrate(100);
        } else {
            ivPlayer1TurnIndicator.setVisibility(View.GONE);
            tvPlayer1Turn.setVisibility(View.GONE);

            // A computer move waits one second and uses ivIndex -1 because it has no hand slot;
            // its flight starts from a top corner of the table.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (leftGame) return;
                    // decide card and throw
                    Card card = decideCard();
                    throwCard(card, currentPlayerTurn, -1, true);

                    // Every copy equal to the thrown card is removed from the hand of the seat
                    // that played it.
                    if (currentPlayerTurn == Player.PLAYER_2) {
                        // remove thrown card from player 2's hand
                        for (int i = 0; i < player2Cards.size(); i++) {
                            if (player2Cards.get(i).equals(card)) {
                                player2Cards.remove(i);
                                i--;
                            }
                        }
                    } else {
                        for (int i = 0; i < player3Cards.size(); i++) {
                            if (player3Cards.get(i).equals(card)) {
                                player3Cards.remove(i);
                                i--;
                            }
                        }
                    }

                    refreshPlayerCardViews(true);
                }
            }, 1000);
        }
    }

    /**
     * Chooses the card for the computer seat whose turn it is, and returns null for the user. It
     * uses one set of rules when leading and another when following, and falls back to the lowest
     * trump, then the lowest non-trump, then the lowest card of any suit.
     */
    private Card decideCard() {

        ArrayList<Card> decideFrom;

        if (currentPlayerTurn == Player.PLAYER_2) decideFrom = player2Cards;
        else if (currentPlayerTurn == Player.PLAYER_3) decideFrom = player3Cards;
        else return null;

        // Leading: an ace goes first.
        if (thrownCardIV.size() == 0) {

            for (Card c : decideFrom) {
                if (c.value == 14) return c;
            }

            // check J-K
            for (Card c : decideFrom) {
                // A jack, queen or king is led when every higher card of its suit is already in
                // pastCards. count adds one for each higher value seen, so value + count reaches
                // 14 only when all are gone. Example: with the king and ace of its suit played, a
                // queen gives 12 + 2 = 14 and is led.
                if (c.value > 10 && c.value < 14) {

                    int count = 0;
                    for (int i = c.value + 1; i <= 14; i++) {
                        for (Card past : pastCards) {
                            if (past.cardType == c.cardType && past.value == i) {
                                count++;
                            }
                        }
                    }

                    if (c.value + count == 14) return c;
                }
            }

            // check number of suits in hand
            int hearts = 0, spades = 0, clubs = 0, diamonds = 0;
            // Counts the hand's cards per suit for choosing a suit to lead from.
            for (Card c : decideFrom) {
                switch (c.cardType) {
                    case CLUBS:
                        clubs++;
                        break;
                    case HEARTS:
                        hearts++;
                        break;
                    case SPADES:
                        spades++;
                        break;
                    case DIAMONDS:
                        diamonds++;
                        break;
                }
            }
            // suit1 is the shorter of hearts and spades and suit2 the shorter of clubs and
            // diamonds; a tie leaves that pair empty. Example: hearts 1, spades 3, clubs 2,
            // diamonds 2 give suit1 hearts and no suit2, so the lowest heart is led.
            String suit1 = "", suit2 = "";
            if (hearts < spades) suit1 = "hearts";
            else if (hearts > spades) suit1 = "spades";
            if (clubs < diamonds) suit2 = "clubs";
            else if (clubs > diamonds) suit2 = "diamonds";

            String selectedSuit = "";
            if (suit1.length() > 0 && suit2.length() > 0) {
                int suit1count = 0;
                if (suit1.equals("hearts")) suit1count = hearts;
                else if (suit1.equals("spades")) suit1count = spades;

                int suit2count = 0;
                if (suit2.equals("clubs")) suit2count = clubs;
                else if (suit2.equals("diamonds")) suit2count = diamonds;

                // When both pairs name a suit, the one equal to trump is skipped, and otherwise
                // the one with more cards is chosen. The match uses the lowercased string form of
                // trump and of each card's suit, so it works only if those forms lowercase to
                // these words.
                if (suit1.equals(("" + currentTrump).toLowerCase())) selectedSuit = suit2;
                else if (suit2.equals(("" + currentTrump).toLowerCase())) selectedSuit = suit1;
                else {
                    if (suit1count > suit2count) selectedSuit = suit1;
                    else if (suit1count < suit2count) selectedSuit = suit2;
                }
            } else if (suit1.length() > 0) selectedSuit = suit1;
            else selectedSuit = suit2;

            // Leads the lowest card of the chosen suit. If the hand has none of that suit, it
            // falls through to the next rule.
            if (selectedSuit.length() > 0) {
                ArrayList<Card> selectedSuitTypes = new ArrayList<>();
                for (Card c : decideFrom) {
                    if (("" + c.cardType).toLowerCase().equals(selectedSuit)) {
                        selectedSuitTypes.add(c);
                    }
                }

                int min = 99;
                Card minCard = null;
                for (Card c : selectedSuitTypes) {
                    if (c.value < min) {
                        min = c.value;
                        minCard = c;
                    }
                }

                if (minCard != null) {
                    return minCard;
                }
            }

            // none of the above
            int min = 99;
            // Otherwise the lowest non-trump card is led, and the lowest card of any suit only if
            // every card is trump.
            Card minCard = null;
            for (Card c : decideFrom) {
                if (c.cardType != currentTrump && c.value < min) {
                    min = c.value;
                    minCard = c;
                }
            }

            if (minCard != null) {
                return minCard;
            }

            min = 99;
            minCard = null;
            for (Card c : decideFrom) {
                if (c.value < min) {
                    min = c.value;
                    minCard = c;
                }
            }
            return minCard;
        } else {
            // Following: firstCard set the suit to follow and lastCard is the latest card on the
            // table. They are the same card when only one card has been played.
            Card firstCard = (Card) thrownCardIV.get(0).getTag();
            Card lastCard = (Card) thrownCardIV.get(thrownCardIV.size() - 1).getTag();

            // compute based on potential win
            Card card = null;
            // Each branch below starts by looking for a card of the lead suit, so a computer seat
            // follows suit whenever it can.
            int minValue = 99;
            if (firstCard.cardType == lastCard.cardType) {

                // check higher current cards of this type
                for (Card c : decideFrom) {
                    // The lead suit is also the latest card's suit: the seat plays the lowest card
                    // of that suit that beats both, or, if it has none, the lowest card of that
                    // suit. Example: lead hearts 9, then hearts J; with hearts Q and K it plays
                    // the Q.
                    if (c.cardType == firstCard.cardType && c.value > firstCard.value && c.value > lastCard.value && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;

                // check other same types
                for (Card c : decideFrom) {
                    if (c.cardType == firstCard.cardType && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;

            } else if (lastCard.cardType != currentTrump) {
                // check higher cards of the led suit
                for (Card c : decideFrom) {
                    // The latest card is off-suit and not trump, so it cannot win: the seat plays
                    // the lowest card above the lead, or else the lowest card of the lead suit.
                    if (c.cardType == firstCard.cardType && c.value > firstCard.value && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;

                // check other cards of this type
                for (Card c : decideFrom) {
                    if (c.cardType == firstCard.cardType && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;

            } else {
                // follow the led suit with its lowest card
                for (Card c : decideFrom) {
                    // The latest card trumped the lead. The seat must still follow the lead suit
                    // with its lowest card; without that suit it plays the lowest trump above the
                    // latest card, or else its lowest non-trump card.
                    if (c.cardType == firstCard.cardType && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;

                // check current trump
                for (Card c : decideFrom) {
                    if (c.cardType == lastCard.cardType && c.value > lastCard.value && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;

                // none of the above
                minValue = 99;
                for (Card c : decideFrom) {
                    if (c.cardType != currentTrump && c.value < minValue) {
                        minValue = c.value;
                        card = c;
                    }
                }

                if (card != null) return card;
            }

            // fallback: lowest trump
            minValue = 99;
            // Reached when nothing above matched, mainly when the seat has none of the lead suit
            // in the first two cases: it trumps with its lowest trump.
            for (Card c : decideFrom) {
                if (c.cardType == currentTrump && c.value < minValue) {
                    minValue = c.value;
                    card = c;
                }
            }

            if (card != null) return card;

            minValue = 99;
            for (Card c : decideFrom) {
                if (c.cardType != currentTrump && c.value < minValue) {
                    minValue = c.value;
                    card = c;
                }
            }

            if (card != null) return card;

            // lowest card of any suit
            minValue = 99;
            // All other rules failed, so the lowest card of any suit is played; this returns null
            // only for an empty hand.
            for (Card c : decideFrom) {
                if (c.value < minValue) {
                    minValue = c.value;
                    card = c;
                }
            }

            return card;
        }
    }

    /**
     * Chooses trump for a computer seat from its first five cards: the longer of hearts and spades
     * against the longer of diamonds and clubs. Ties go to spades, to clubs, and then to the minor
     * pair. Example: hearts 2, spades 2, diamonds 1, clubs 0 give spades 2 against diamonds 1, so
     * spades.
     */
    private Card.CardType getTrump(ArrayList<Card> cards) {
        int hearts = 0, spades = 0, diamonds = 0, clubs = 0;
        for (Card c : cards) {
            switch (c.cardType) {
                case CLUBS:
                    clubs++;
                    break;
                case HEARTS:
                    hearts++;
                    break;
                case DIAMONDS:
                    diamonds++;
                    break;
                case SPADES:
                    spades++;
                    break;

            }
        }

        int trump1Card = 0;
        Card.CardType trump1 = Card.CardType.HEARTS;
        if (hearts > spades) {
            trump1 = Card.CardType.HEARTS;
            trump1Card = hearts;
        } else {
            trump1 = Card.CardType.SPADES;
            trump1Card = spades;
        }

        int trump2Card = 0;
        Card.CardType trump2 = Card.CardType.HEARTS;
        if (diamonds > clubs) {
            trump2 = Card.CardType.DIAMONDS;
            trump2Card = diamonds;
        } else {
            trump2 = Card.CardType.CLUBS;
            trump2Card = clubs;
        }

        if (trump1Card > trump2Card) return trump1;
        else return trump2;
    }

    /**
     * Places one card on the table for fromPlayer and logs it in pastCards and the round history.
     * When its flight ends, or at once if animate is false, a trump card sets off the trump
     * effect. A third card settles the trick, updates the counts and starts playWinningAnimation;
     * any earlier card hands the turn on. Callers remove the card from the hand themselves.
     */
    private void throwCard(final Card card, final Player fromPlayer, final int ivIndex, final boolean animate) {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    throwCard(card, fromPlayer, ivIndex, animate);
                }
            }, 1000);
            return;
        }
        String player = (fromPlayer == Player.PLAYER_1 ? "You" : (fromPlayer == Player.PLAYER_2 ? "Player 2" : "Player 3"));
        thisGameRound.fullGameHistory.add(player + " Threw " + cardTypeToResName(card.cardType) + cardValueToName(card.value));

        // Every thrown card goes into pastCards, which decideCard reads to see which higher cards
        // are gone.
        pastCards.add(card);

        // Blocks user throws until the next turn is handed out, or until the finished trick has
        // been cleared.
        isThrowingCard = true;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(centerCardView.getWidth(), centerCardView.getHeight());

        final ImageView iv1 = new ImageView(this);
        iv1.setLayoutParams(params);
        iv1.setImageResource(card.getImageResource(this));
        iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The table card is a copy tagged with its thrower, so the trick can be settled by seat
        // without changing the Card held in the hand.
        Card c = card.getCopy();
        c.thrownBy = fromPlayer;
        iv1.setTag(c);

        rlThrownCard.addView(iv1);
        thrownCardIV.add(iv1);

        // A random tilt of 0 to 29 degrees either way keeps stacked table cards from lining up
        // exactly.
        int rotationDiff = random.nextInt(30) * (random.nextBoolean() ? 1 : -1);
        // set to thrown position
        if (fromPlayer == Player.PLAYER_1) {
            // The user's card is centred; player 2's is shifted one card left and up and turned
            // 315 degrees, player 3's is shifted right and up and turned 45 degrees.
            iv1.setTranslationX(screenWidth / 2 - cardWidth / 2);
            iv1.setTranslationY(rlThrownCard.getHeight() / 2 - cardHeight / 2);
            iv1.setRotation(0 + rotationDiff);
        } else if (fromPlayer == Player.PLAYER_2) {
            iv1.setTranslationX(screenWidth / 2 - cardWidth);
            iv1.setTranslationY(rlThrownCard.getHeight() / 2 - cardHeight);
            iv1.setRotation(315 + rotationDiff);
        } else if (fromPlayer == Player.PLAYER_3) {
            iv1.setTranslationX(screenWidth / 2);
            iv1.setTranslationY(rlThrownCard.getHeight() / 2 - cardHeight);
            iv1.setRotation(45 + rotationDiff);
        }

        int fromX, fromY, toX, toY;
        // The flight starts from the thrower's side. For the user it starts under the hand slot.
        // Example: slot 3, spacing 192, width 1920 give fromX = 192 * 4 - 960 = -192.
        if (fromPlayer == Player.PLAYER_2) fromX = -(screenWidth / 3);
        else if (fromPlayer == Player.PLAYER_3) fromX =  (screenWidth / 3);
        else fromX = (playerCardSpacing * (ivIndex+1)) - screenWidth/2;

        if (fromPlayer == Player.PLAYER_2 || fromPlayer == Player.PLAYER_3)
            fromY = -(rlThrownCard.getHeight() / 3);
        else
            fromY = rlThrownCard.getHeight() / 2 - playerCardHeight ;

        toX = 0;
        toY = 0;

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (leftGame) return;
                // Every trump card that lands sets off the suit effect, including a trump lead.
                if (thrownCardIV.size() > 0) {
                    Card c = (Card) thrownCardIV.get(thrownCardIV.size() - 1).getTag();
                    if (c.cardType == currentTrump) {
                        playTrumpCardEffectAnimation();
                    }
                }

                // A third card completes the trick. The cards are picked out by thrower and put in
                // play order starting from the leader, so arr[0] is the lead.
                if (thrownCardIV.size() == 3) {
                    Player firstThrowBy = ((Card) thrownCardIV.get(0).getTag()).thrownBy;
                    Card p1 = null, p2 = null, p3 = null;
                    for (ImageView iv : thrownCardIV) {

                        Card c = (Card) iv.getTag();
                        if (c.thrownBy == Player.PLAYER_1) p1 = c;
                        else if (c.thrownBy == Player.PLAYER_2) p2 = c;
                        else if (c.thrownBy == Player.PLAYER_3) p3 = c;
                    }

                    if (p1 != null && p2 != null && p3 != null) {
                        Card[] arr = new Card[3];
                        if (firstThrowBy == Player.PLAYER_1) {
                            arr[0] = p1;
                            arr[1] = p2;
                            arr[2] = p3;
                        } else if (firstThrowBy == Player.PLAYER_2) {
                            arr[0] = p2;
                            arr[1] = p3;
                            arr[2] = p1;
                        } else {
                            arr[0] = p3;
                            arr[1] = p1;
                            arr[2] = p2;
                        }

                        // A trump lead: any later trump that beats it replaces it in big1 or big2,
                        // so both stay trumps and the higher value wins. Example with spades as
                        // trump: spades 9, hearts A, spades Q gives big1 spades 9 and big2 spades
                        // Q, and the third seat wins.
                        if (arr[0].cardType == currentTrump) {
                            // check other two values if trumps
                            Card big1;
                            if (arr[1].cardType == currentTrump) {
                                if (arr[1].value > arr[0].value) big1 = arr[1];
                                else big1 = arr[0];
                            } else {
                                big1 = arr[0];
                            }

                            Card big2;
                            if (arr[2].cardType == currentTrump) {
                                if (arr[2].value > arr[0].value) big2 = arr[2];
                                else big2 = arr[0];
                            } else {
                                big2 = arr[0];
                            }

                            if (big1.cardType == big2.cardType) {
                                if (big1.value > big2.value) lastWonPlayer = big1.thrownBy;
                                else lastWonPlayer = big2.thrownBy;
                            } else {
                                if (big1.cardType == currentTrump) {
                                    lastWonPlayer = big1.thrownBy;
                                } else if (big2.cardType == currentTrump) {
                                    lastWonPlayer = big2.thrownBy;
                                } else {
                                    lastWonPlayer = big1.thrownBy;
                                }
                            }
                        } else {
                            // A non-trump lead: a trump in second or third place beats it, a
                            // higher card of the lead suit beats it, and any other card loses to
                            // it. Example with spades as trump: hearts 10, hearts A, spades 7
                            // gives big1 hearts A and big2 spades 7, and the trump wins.
                            Card big1;
                            if (arr[1].cardType == currentTrump) {
                                big1 = arr[1];
                            } else if (arr[1].cardType == arr[0].cardType) {
                                if (arr[1].value > arr[0].value) big1 = arr[1];
                                else big1 = arr[0];
                            } else {
                                big1 = arr[0];
                            }

                            Card big2;
                            if (arr[2].cardType == currentTrump) {
                                big2 = arr[2];
                            } else if (arr[2].cardType == arr[0].cardType) {
                                if (arr[2].value > arr[0].value) big2 = arr[2];
                                else big2 = arr[0];
                            } else {
                                big2 = arr[0];
                            }

                            if (big1.cardType == big2.cardType) {
                                if (big1.value > big2.value) lastWonPlayer = big1.thrownBy;
                                else lastWonPlayer = big2.thrownBy;
                            } else {
                                if (big1.cardType == currentTrump) {
                                    lastWonPlayer = big1.thrownBy;
                                } else if (big2.cardType == currentTrump) {
                                    lastWonPlayer = big2.thrownBy;
                                } else {
                                    lastWonPlayer = big1.thrownBy;
                                }
                            }
                        }

                        // The winner's trick count goes up by one and the target labels show the
                        // new counts.
                        if (lastWonPlayer == Player.PLAYER_1) {
                            player1Won++;
                        } else if (lastWonPlayer == Player.PLAYER_2) {
                            player2Won++;
                        } else if (lastWonPlayer == Player.PLAYER_3) {
                            player3Won++;
                        }

                        tvPlayer1Target.setText("Your Target: " + player1Won + "/" + player1Target);
                        tvPlayer2Target.setText(player2Won + "/" + player2Target);
                        tvPlayer3Target.setText(player3Won + "/" + player3Target);

                        // The round copies the current targets and counts after every trick, so
                        // settleDebts and the history can read them once the round ends.
                        thisGameRound.player1Target = player1Target;
                        thisGameRound.player1Won = player1Won;

                        thisGameRound.player2Target = player2Target;
                        thisGameRound.player2Won = player2Won;

                        thisGameRound.player3Target = player3Target;
                        thisGameRound.player3Won = player3Won;

                        // The debt labels are updated after every trick, showing won minus target
                        // for the round in play.
                        calculateDebts(thisGameRound);

                        // The finished trick stays on view for one second before it slides to the
                        // winner.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playWinningAnimation();
                            }
                        }, 1000);
                    }
                } else {
                    // Mid-trick the turn passes on first and the flag is cleared afterwards; a
                    // computer reply is posted with a delay, so it cannot start before the flag is
                    // cleared.
                    switchTurn();
                    isThrowingCard = false;
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // An animated throw plays a 500 ms flight. A dropped card is settled at once by calling
        // the listener with a null animation, with only the slide sound.
        if (animate) {
            TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
            anim.setDuration(500);
            anim.setFillAfter(true);
            anim.setAnimationListener(listener);
            iv1.startAnimation(anim);
        }
        else {
            listener.onAnimationEnd(null);
            if (effectsSoundOn)GameSoundManager.playEffect(this, R.raw.card_slide);
        }
    }

    /**
     * Grows the trump suit icon from nothing to six times its size around its centre over 500 ms,
     * then hides it. With effects on, it plays the broke sound and vibrates for 500 ms when this
     * trump beats the trick so far.
     */
    private void playTrumpCardEffectAnimation() {

        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playTrumpCardEffectAnimation();
                }
            }, 1000);
            return;
        }
        ScaleAnimation anim = new ScaleAnimation(0, 6, 0, 6, singleBlockSize / 2, singleBlockSize / 2);
        anim.setDuration(500);
        anim.setFillAfter(false);
        cardEffectView.setImageResource(currentTrump == Card.CardType.HEARTS ? R.drawable.ic_hearts : (currentTrump == Card.CardType.SPADES ? R.drawable.ic_spades : (currentTrump == Card.CardType.CLUBS ? R.drawable.ic_clubs : R.drawable.ic_diamonds)));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                cardEffectView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (leftGame) return;
                cardEffectView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cardEffectView.startAnimation(anim);

        if(effectsSoundOn)
        {
            // Second card: a trump on a non-trump lead. Third card: a trump above a second trump
            // on a non-trump lead, or a trump above a trump lead when the second card was not
            // trump.
            if(thrownCardIV.size() == 2)
            {
                Card last = (Card) thrownCardIV.get(1).getTag();
                Card firstThrown = (Card) thrownCardIV.get(0).getTag();

                if(last.cardType == currentTrump && firstThrown.cardType != currentTrump)
                {
                    GameSoundManager.playEffect(this,R.raw.broke);
                    vibrate(500);
                }
            }
            else if(thrownCardIV.size() == 3)
            {
                Card firstThrown = (Card) thrownCardIV.get(0).getTag();
                Card second = (Card) thrownCardIV.get(1).getTag();
                Card third = (Card) thrownCardIV.get(2).getTag();

                if(third.cardType == currentTrump && second.cardType == currentTrump && firstThrown.cardType != currentTrump && third.value > second.value)
                {
                    GameSoundManager.playEffect(this,R.raw.broke);
                    vibrate(500);
                }
                else if(third.cardType == currentTrump && firstThrown.cardType == currentTrump && second.cardType != currentTrump && third.value > firstThrown.value)
                {
                    GameSoundManager.playEffect(this,R.raw.broke);
                    vibrate(500);
                }
            }
        }
    }

    /**
     * Logs the trick winner and slides all three table cards toward that seat. A trick won by the
     * user is also added to the won-hand icons. One second later it clears the table and either
     * starts the next trick or, once the user's hand is empty, moves on to the next round.
     */
    private void playWinningAnimation() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playWinningAnimation();
                }
            }, 1000);
            return;
        }

        String player = (lastWonPlayer == Player.PLAYER_1 ? "You" : (lastWonPlayer == Player.PLAYER_2 ? "Player 2" : "Player 3"));
        thisGameRound.fullGameHistory.add(player + " Won Hand !");

        int toX, toY;

        // The user's cards go down toward the hand, player 2's to the top left and player 3's to
        // the top right.
        if (lastWonPlayer == Player.PLAYER_1) {
            toX = 0;
            toY = rlThrownCard.getHeight();

            // The user's won tricks keep their cards in throw order for the preview.
            Card[] wonCards = new Card[]{ (Card)thrownCardIV.get(0).getTag(), (Card)thrownCardIV.get(1).getTag(), (Card)thrownCardIV.get(2).getTag() };
            player1WonHands.add(wonCards);
            showWonHandIcons();
        } else if (lastWonPlayer == Player.PLAYER_2) {
            toX = -screenWidth;
            toY = -rlThrownCard.getHeight();
        } else {
            toX = screenWidth;
            toY = -rlThrownCard.getHeight();
        }

        for (final ImageView iv : thrownCardIV) {
            TranslateAnimation anim = new TranslateAnimation(0, toX, 0, toY);
            anim.setDuration(500);
            anim.setFillAfter(true);
            iv.startAnimation(anim);
        }

        // The one-second wait matches the 500 ms slide plus a pause before the table is cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (leftGame) return;
                for (ImageView iv : thrownCardIV) {
                    rlThrownCard.removeView(iv);
                }
                thrownCardIV.clear();

                // Each seat starts with ten cards and plays one per trick, so an empty user hand
                // means all ten tricks are done and targets rotate.
                if (player1Cards.size() > 0) {
                    printPlayerCardsInHistory();
                    switchTurn();
                }
                else {
                    switchTargets();
                }

                // Clearing the flag only after the table is empty keeps the user from throwing
                // into a finished trick.
                isThrowingCard = false;
            }
        }, 1000);
    }

    /**
     * Rebuilds the row of won-hand icons, one per trick the user has won this deal. Pressing and
     * holding an icon shows that trick's three cards with who threw each; lifting the finger hides
     * them.
     */
    private void showWonHandIcons() {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWonHandIcons();
                }
            }, 1000);
            return;
        }
        llWonHands.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(singleBlockSize / 2, singleBlockSize / 2);
        for (int i = 0; i < player1WonHands.size(); i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(params);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageResource(R.drawable.won_hand);
            iv.setTag(player1WonHands.get(i));
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true claims the whole press, so the release that hides the preview
                    // reaches this listener.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Card[] wonCards = (Card[]) view.getTag();

                            ivWonHand1.setImageResource(wonCards[0].getImageResource(SinglePlayerGameplay.this));
                            tvPlayer1WonHandTitle.setText(wonCards[0].thrownBy == Player.PLAYER_1 ? "You" : (wonCards[0].thrownBy == Player.PLAYER_2 ? "Player 2" : "Player 3"));

                            ivWonHand2.setImageResource(wonCards[1].getImageResource(SinglePlayerGameplay.this));
                            tvPlayer2WonHandTitle.setText(wonCards[1].thrownBy == Player.PLAYER_1 ? "You" : (wonCards[1].thrownBy == Player.PLAYER_2 ? "Player 2" : "Player 3"));

                            ivWonHand3.setImageResource(wonCards[2].getImageResource(SinglePlayerGameplay.this));
                            tvPlayer3WonHandTitle.setText(wonCards[2].thrownBy == Player.PLAYER_1 ? "You" : (wonCards[2].thrownBy == Player.PLAYER_2 ? "Player 2" : "Player 3"));

                            llShowWonHands.setVisibility(View.VISIBLE);

                            break;

                        case MotionEvent.ACTION_UP:
                            llShowWonHands.setVisibility(View.GONE);
                            break;
                    }

                    return true;
                }
            });
            llWonHands.addView(iv);
        }
    }

    /**
     * Redraws the user's hand into a centred run of slots and updates the card-back stacks of
     * players 2 and 3 to their hand sizes. With sort true it first orders the user's hand by suit
     * and then by value.
     */
    private void refreshPlayerCardViews(final boolean sort) {
        if (leftGame) return;
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshPlayerCardViews(sort);
                }
            }, 1000);
            return;
        }

        // player 1
        for (int i = 0; i < playerImageViews.length; i++) {
            playerImageViews[i].setImageBitmap(null);
            playerImageViews[i].setTag(null);
            playerImageViews[i].setVisibility(View.GONE);
        }

        if (player1Cards.size() > 0) {

            // Collections.sort is stable, so sorting by value first and then by the suit's string
            // form gives suit groups with values rising inside each group.
            if (sort) {
                Collections.sort(player1Cards, new Comparator<Card>() {
                    @Override
                    public int compare(Card lhs, Card rhs) {
                        return lhs.value - rhs.value;
                    }
                });

                Collections.sort(player1Cards, new Comparator<Card>() {
                    @Override
                    public int compare(Card lhs, Card rhs) {
                        return ("" + lhs.cardType).compareTo("" + rhs.cardType);
                    }
                });
            }

            // Hands are centred: the first slot depends on the last card's index. Example: 10
            // cards start at slot 0, 7 cards at slot 1 and fill slots 1 to 7, and 1 card sits at
            // slot 4.
            int[] startIndexes = new int[]{4, 4, 3, 3, 2, 2, 1, 1, 0, 0};

            int lastIndex = player1Cards.size() - 1;
            int start = startIndexes[lastIndex];
            int i = 0;
            for (; i < player1Cards.size(); i++) {
                playerImageViews[start + i].setImageResource(player1Cards.get(i).getImageResource(this));
                playerImageViews[start + i].setTag(player1Cards.get(i));
                playerImageViews[start + i].setVisibility(View.VISIBLE);
            }
        }

        // top left (player 2)
        if (player2Cards.size() == 0) {
            ivTopLeftPlayer.setImageBitmap(null);
        } else {
            // The stack image is looked up by name, with the hand size appended to
            // top_left_player_.
            String imgName = "top_left_player_" + player2Cards.size();
            ivTopLeftPlayer.setImageResource(getResources().getIdentifier(imgName, "drawable", getPackageName()));
        }

        // top right (player 3)
        if (player3Cards.size() == 0) {
            ivTopRightPlayer.setImageBitmap(null);
        } else {
            String imgName = "top_right_player_" + player3Cards.size();
            ivTopRightPlayer.setImageResource(getResources().getIdentifier(imgName, "drawable", getPackageName()));
        }
    }

    /**
     * Time of the last unconfirmed back press, in milliseconds; 0 until the first press.
     */
    private long firstBackPressAt = 0;

    /**
     * A back press first closes the history panel if it is open. Otherwise two presses within 3000
     * ms leave to the home screen, and a single press only shows a hint.
     */
    @Override
    public void onBackPressed() {
        if (rlGameHistory.getVisibility() == View.VISIBLE) {
            rlGameHistory.setVisibility(View.GONE);
            return;
        }
        if (System.currentTimeMillis() - firstBackPressAt < 3000) {
            // leftGame is set before finish() so every pending callback and listener returns
            // without acting.
            leftGame = true;

                Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                finish();

        }
        else {
            firstBackPressAt = System.currentTimeMillis();
            showToast("Double Tap 'Back' Button to Exit!");
        }
    }

    /**
     * Supplies drawables for img tags in game text: each src is read as the name of a drawable
     * resource.
     */
    public class URLImageParser implements Html.ImageGetter {

        Context context;
        public URLImageParser(Context context) {

            this.context = context;
        }

        @Override
        public Drawable getDrawable(String fileName) {
            Drawable drawable = null;

            // The src name, such as ic_hearts from cardTypeToResName, is turned into a drawable
            // resource id.
            int id = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

            Log.d("fileName", "" + fileName);
            Log.d("id", "" + id);

            // The getDrawable that takes a theme exists from Lollipop on; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getResources().getDrawable(id, null);
            }
            else {
                drawable = context.getResources().getDrawable(id);
            }

            // Html draws an image only after bounds are set; every icon is a square one fifth of a
            // block wide.
            drawable.setBounds(0, 0, singleBlockSize/5, singleBlockSize/5);
            return drawable;
        }
    }


    /**
     * Runs when a dealing batch finishes. After the first batch trump is still null: the target-5
     * seat chooses trump, the user by tapping a suit and a computer seat by getTrump, and then the
     * second batch is dealt. After the second batch it checks that every seat holds trump. If so,
     * it opens the round and either settles debts or starts play; if not, it deals again.
     */
    private Runnable onDistributionFinished = new Runnable() {
        @Override
        public void run() {
            if (leftGame) return;
            if (currentTrump == null) {

                // The user holds target 5, so the suit selector is shown and the deal pauses until
                // a suit is tapped.
                if (player1Target == 5) {

                    llTrumpSelector.setVisibility(View.VISIBLE);

                    // Each suit button's tag is its CardType, so one listener serves all four; it
                    // shows the trump, shakes the icon and deals the second batch.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            currentTrump = (Card.CardType) view.getTag();

                            llTrumpSelector.setVisibility(View.GONE);

                            if (currentTrump == Card.CardType.HEARTS) ivTrump.setImageResource(R.drawable.ic_hearts);
                            else if (currentTrump == Card.CardType.CLUBS) ivTrump.setImageResource(R.drawable.ic_clubs);
                            else if (currentTrump == Card.CardType.DIAMONDS) ivTrump.setImageResource(R.drawable.ic_diamonds);
                            else if (currentTrump == Card.CardType.SPADES) ivTrump.setImageResource(R.drawable.ic_spades);
                            ivTrump.setVisibility(View.VISIBLE);
                            tvTrump.setVisibility(View.VISIBLE);

                            ShakeAnimator shake = new ShakeAnimator();
                            shake.setDuration(1000);
                            shake.prepare(ivTrump);
                            shake.animate();

                            showCardDistributionAnimation();
                        }
                    };

                    ivTrumpHearts.setOnClickListener(onClickListener);
                    ivTrumpHearts.setTag(Card.CardType.HEARTS);
                    ivTrumpSpades.setOnClickListener(onClickListener);
                    ivTrumpSpades.setTag(Card.CardType.SPADES);
                    ivTrumpClubs.setOnClickListener(onClickListener);
                    ivTrumpClubs.setTag(Card.CardType.CLUBS);
                    ivTrumpDiamonds.setOnClickListener(onClickListener);
                    ivTrumpDiamonds.setTag(Card.CardType.DIAMONDS);

                } else if (player2Target == 5) {
                    // A computer seat with target 5 chooses trump from the five cards it holds at
                    // this point.
                    currentTrump = getTrump(player2Cards);
                } else {
                    currentTrump = getTrump(player3Cards);
                }

                // currentTrump is already set here only when a computer seat chose, so this block
                // shows the trump and deals the second batch only in that case; a user choice does
                // this in the listener above.
                if (currentTrump != null) {

                    if (currentTrump == Card.CardType.HEARTS)
                        ivTrump.setImageResource(R.drawable.ic_hearts);
                    else if (currentTrump == Card.CardType.CLUBS)
                        ivTrump.setImageResource(R.drawable.ic_clubs);
                    else if (currentTrump == Card.CardType.DIAMONDS)
                        ivTrump.setImageResource(R.drawable.ic_diamonds);
                    else if (currentTrump == Card.CardType.SPADES)
                        ivTrump.setImageResource(R.drawable.ic_spades);
                    ivTrump.setVisibility(View.VISIBLE);
                    tvTrump.setVisibility(View.VISIBLE);

                    ShakeAnimator shake = new ShakeAnimator();
                    shake.setDuration(1000);
                    shake.prepare(ivTrump);
                    shake.animate();

                    showCardDistributionAnimation();
                }
            } else {
                // Hides the deck back now that the deal is complete.
                centerCardView.setVisibility(View.GONE);

                // check player with trump
                boolean player1Trump = false;
                for (Card c : player1Cards) {
                    if (c.cardType == currentTrump) {
                        player1Trump = true;
                    }
                }

                boolean player2Trump = false;
                for (Card c : player2Cards) {
                    if (c.cardType == currentTrump) {
                        player2Trump =true;
                    }
                }

                boolean player3Trump = false;
                for (Card c : player3Cards) {
                    if (c.cardType == currentTrump) {
                        player3Trump = true;
                    }
                }

                // A round is played only if every seat holds at least one trump.
                if (player1Trump && player2Trump && player3Trump) {

                    int lastRoundNumber = 0;
                    GameRound lastGameRound = null;
                    if (gameHistory.size() > 0) {
                        lastGameRound = gameHistory.get(gameHistory.size() - 1);
                        lastRoundNumber = lastGameRound.roundNumber;
                    }
                    // Round numbers follow the last archived round and start at 1; the trick
                    // counts start at zero.
                    thisGameRound = new GameRound(lastRoundNumber + 1, player1Target, 0, player2Target, 0, player3Target, 0);

                    calculateDebts(thisGameRound);

                    printPlayerCardsInHistory();
                    thisGameRound.fullGameHistory.add("Trump is " + cardTypeToResName(currentTrump));


                    // Debts are settled only if some seat missed its target exactly in the
                    // previous round; otherwise play begins at once.
                    if (lastGameRound != null && (lastGameRound.player1Target != lastGameRound.player1Won || lastGameRound.player2Target != lastGameRound.player2Won || lastGameRound.player3Target != lastGameRound.player3Won))
                        settleDebts(lastGameRound);
                    else {
                        switchTurn();
                    }

                } else {
                    // Names every seat without trump in the message. Example: You, Player 3 did
                    // not get trump !
                    String player = "";
                    if (!player1Trump) player += "You";
                    if (!player2Trump) player += (player.length()>0 ? ", ": "") + "Player 2";
                    if (!player3Trump) player += (player.length()>0 ? ", " : "") + "Player 3";
                    showToast(player + " did not get trump ! Dealing cards again...");
                    // The redeal keeps the targets; distributeCards clears trump, so trump is
                    // chosen again after the new first batch.
                    distributeCards();
                }
            }
        }
    };
}
