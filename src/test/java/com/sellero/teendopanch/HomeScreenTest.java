package com.sellero.teendopanch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launchIntentStartsHomeScreenWithTitleAndGold() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("sound", 0).edit().putLong("gold", 1500).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity home = Robolectric.buildActivity(HomeScreen.class, launch).setup().get();
        assertEquals("Teen Do\nPanch", ((TextView) home.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("1.50 K", ((TextView) home.findViewById(R.id.tvGold)).getText().toString());
    }
}
