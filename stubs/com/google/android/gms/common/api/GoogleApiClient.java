/*
 * Stand-in for the games-service client (no registry here serves it, and a sign-in service is not
 * rebuilt): connect() signs in as a player and, as the real client answers later, delivers
 * onConnected through the main looper, not inside connect(). It never fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        /** Held as the real builder holds it; this stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private boolean connecting = false;
    private boolean connected = false;

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
