package com.sellero.teendopanch.basegameutils;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sellero.teendopanch.MessageBox;

public class BaseGameUtils {

    /**
     * Starts the failure's resolution, whose result comes back to the activity under requestCode,
     * and returns true. Without one, shows errorMessage and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String errorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution is gone: the message below tells the player.
            }
        }
        MessageBox.Show(activity, errorMessage, "", null);
        return false;
    }
}
