package com.sellero.teendopanch;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

/**
 * Background music and sound effects. One background track plays at a time: the menu track
 * (startBackgroundSound1) or the game track (startBackgroundSound2). The switches are read from
 * the "sound" preferences that the screens write, and every switch defaults to on.
 */
public class GameSoundManager {

    private static MediaPlayer backgroundPlayer = null;
    private static int backgroundTrack = 0;

    public static void startBackgroundSound1(Context context) {
        startBackgroundSound(context, R.raw.background_menu);
    }

    public static void startBackgroundSound2(Context context) {
        startBackgroundSound(context, R.raw.background_game);
    }

    /**
     * Loops the track. A track that is already playing goes on; another one is stopped first.
     * MediaPlayer.create returns null when the track can't be played, and then nothing plays.
     */
    private static void startBackgroundSound(Context context, int track) {
        if (backgroundPlayer != null && backgroundTrack == track) {
            return;
        }
        stopBackgroundSound();
        backgroundPlayer = MediaPlayer.create(context.getApplicationContext(), track);
        if (backgroundPlayer != null) {
            backgroundTrack = track;
            backgroundPlayer.setLooping(true);
            backgroundPlayer.start();
        }
    }

    public static void stopBackgroundSound() {
        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
        backgroundTrack = 0;
    }

    /**
     * Plays the effect once and releases its player when it ends.
     */
    public static void playEffect(Context context, int rawId) {
        MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    public static boolean isBackgroundSoundTurnedOn(Context context) {
        return isTurnedOn(context, "background");
    }

    public static boolean isEffectsSoundTurnedOn(Context context) {
        return isTurnedOn(context, "effects");
    }

    public static boolean isVibrationTurnedOn(Context context) {
        return isTurnedOn(context, "vibrate");
    }

    private static boolean isTurnedOn(Context context, String key) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("sound", Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(key, true);
    }
}
