/*
 * Builds one GoogleApiClient for the Games API and its games scope, with the helper registered for
 * both kinds of connection callback, so every outcome of a connect comes back through onConnected,
 * onConnectionSuspended or onConnectionFailed and is passed to the listener. The owning activity
 * drives it: BaseGameActivity creates it in onCreate and calls onStart from its own onStart. The
 * signedOut flag is set by signOut and read by onStart and beginUserInitiatedSignIn.
 */
package com.sellero.teendopanch.basegameutils;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Keeps the games-service client of one activity and reports each sign-in to its listener. The
 * activity signs in by itself when it starts, at most maxAutoSignInAttempts times, unless the
 * player signed out; a sign-in the player asks for always runs.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GameHelperListener listener;
    private final GoogleApiClient client;
    private int maxAutoSignInAttempts = 3;
    /**
     * Counts automatic connects as they are started, including ones that later fail, and nothing
     * resets it; with the default of 3, a fourth onStart without a connection starts nothing.
     */
    private int autoSignInAttempts = 0;
    private boolean signedOut = false;

    public GameHelper(Context context, GameHelperListener listener) {
        this.listener = listener;
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    void onStart() {
        if (!signedOut && !client.isConnected() && autoSignInAttempts < maxAutoSignInAttempts) {
            autoSignInAttempts++;
            client.connect();
        }
    }

    public void beginUserInitiatedSignIn() {
        signedOut = false;
        if (client.isConnected()) {
            // An already connected client is reported as a success at once, with no new connect.
            listener.onSignInSucceeded();
        } else {
            client.connect();
        }
    }

    void signOut() {
        signedOut = true;
        client.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection reaches the listener the same way as a failed one.
        listener.onSignInFailed();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        listener.onSignInFailed();
    }
}
