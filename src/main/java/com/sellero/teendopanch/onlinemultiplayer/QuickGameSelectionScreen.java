/*
 * Shows the quick game choice screen: two buttons and their instruction texts, sized from
 * DynamicUIHandler and set in the same asset font as the options screen. Background sound follows
 * the shared "background" preference, starting on each resume and stopping on pause. Back starts a
 * new OnlineMultiplayerOptions and finishes this screen.
 */
package com.sellero.teendopanch.onlinemultiplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellero.teendopanch.DynamicUIHandler;
import com.sellero.teendopanch.GameSoundManager;
import com.sellero.teendopanch.R;

public class QuickGameSelectionScreen extends Activity implements View.OnClickListener
{
    Button btn_one,btn_two;
    TextView txt_title,txt_one_instruction,txt_two_instruction;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, since Android rejects window feature
        // requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quick_game_selection_screen);

        btn_one = (Button)findViewById(R.id.btn_one);
        btn_two = (Button)findViewById(R.id.btn_two);
        txt_title = (TextView)findViewById(R.id.txt_title);
        txt_one_instruction = (TextView)findViewById(R.id.txt_one_instruction);
        txt_two_instruction = (TextView)findViewById(R.id.txt_two_instruction);

        btn_one.setTransformationMethod(null);
        btn_two.setTransformationMethod(null);

        // Each button is a third of the screen width, for example 360 px on a 1080 px wide screen.
        btn_one.setWidth(DynamicUIHandler.GetScreenWidth(this)/3);
        btn_two.setWidth(DynamicUIHandler.GetScreenWidth(this)/3);

        // Uses the same base text size as the options screen: the title at 2x, buttons at 1.5x,
        // instructions at 1.2x.
        btn_one.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        btn_two.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.5f);
        txt_title.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *2.0f);
        txt_one_instruction.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.2f);
        txt_two_instruction.setTextSize(DynamicUIHandler.GetDefaultTextSize(this) *1.2f);

        Typeface tf = Typeface.createFromAsset(getAssets(), "ZnikomitSC.otf");
        btn_one.setTypeface(tf, Typeface.BOLD);
        btn_two.setTypeface(tf, Typeface.BOLD);
        txt_title.setTypeface(tf, Typeface.BOLD);
        txt_one_instruction.setTypeface(tf, Typeface.BOLD);
        txt_two_instruction.setTypeface(tf, Typeface.BOLD);

        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sound is restarted on every resume and pairs with the stop in onPause.
        initializeSounds();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        GameSoundManager.stopBackgroundSound();
    }

    public void initializeSounds()
    {
        // Same rule as the options screen: on unless "background" was saved as false.
        SharedPreferences sp = getSharedPreferences("sound", MODE_PRIVATE);
        boolean bPlaySound = sp.getBoolean("background", true);

        if(bPlaySound)
        {
            GameSoundManager.startBackgroundSound1(this);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Returns by starting the options screen again rather than popping the stack, since that
        // screen finished itself when it opened this one.
        Intent intent = new Intent(getApplicationContext(), OnlineMultiplayerOptions.class);
        startActivity(intent);
        finish();
    }
}
