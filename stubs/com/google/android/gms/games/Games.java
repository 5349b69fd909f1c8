/*
 * Stand-in for the games-service Games entry points (no registry here serves them): the API and
 * scope names, and leaderboards that keep the last score submitted per leaderboard id.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final class Leaderboards {
        public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
        public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

        public static final Map<String, Long> scores = new HashMap<String, Long>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }
}
