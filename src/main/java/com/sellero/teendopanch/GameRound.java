/*
 * Records one round's target and won counts for each of three players, per-player pulled and
 * pushed counts, and a list of history strings.
 */
package com.sellero.teendopanch;

import java.util.ArrayList;

public class GameRound {
    public int roundNumber = 0;

    public int player1Target = 0;
    public int player1Won = 0;

    public int player2Target = 0;
    public int player2Won = 0;

    public int player3Target = 0;
    public int player3Won = 0;

    public int pulledFromPlayer1 = 0;
    public int pushedFromPlayer1 = 0;

    public int pulledFromPlayer2 = 0;
    public int pushedFromPlayer2 = 0;

    public int pulledFromPlayer3 = 0;
    public int pushedFromPlayer3 = 0;

    public ArrayList<String> fullGameHistory = new ArrayList<String>();

    /**
     * Sets only the round number and the six target and won counts; the pulled and pushed counts
     * start at zero and the history list starts empty.
     */
    public GameRound(int round, int player1Target, int player1Won, int player2Target, int player2Won, int player3Target, int player3Won) {
        this.roundNumber = round;

        this.player1Target = player1Target;
        this.player1Won = player1Won;

        this.player2Target = player2Target;
        this.player2Won = player2Won;

        this.player3Target = player3Target;
        this.player3Won = player3Won;
    }
}
