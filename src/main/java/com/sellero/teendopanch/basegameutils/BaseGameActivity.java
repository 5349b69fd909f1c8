package com.sellero.teendopanch.basegameutils;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that signs in to the games service through its GameHelper. Subclasses hear the
 * outcome through onSignInSucceeded and onSignInFailed.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {

    private GameHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new GameHelper(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    public GameHelper getGameHelper() {
        return mHelper;
    }

    protected void signOut() {
        mHelper.signOut();
    }
}
