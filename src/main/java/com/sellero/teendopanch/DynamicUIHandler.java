/*
 * Caches the default display's metrics in static fields and turns them into pixel sizes for text,
 * pager dots, footer buttons, the header image, home menu buttons and splash logos. Each sizing
 * method picks a percentage from density brackets tested in ascending order and multiplies it by
 * screenHeight, the shorter screen side, so its result does not change with orientation.
 * Initialize runs lazily whenever a method finds the cached values unset, and all callers share
 * the same cache.
 */
package com.sellero.teendopanch;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DynamicUIHandler {
    /**
     * These fields stay zero until Initialize runs, and a value of zero or less is treated as not
     * yet loaded.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static float screenDpi = 0;
    public static float screenDensity = 0;

    /**
     * Stores the shorter side as screenHeight and the longer side as screenWidth, so a 1920x1080
     * display yields 1080 and 1920 in either orientation.
     */
    private static final void Initialize(Context context)
    {
        Display defaultDisplay = getWindowManager(context).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        defaultDisplay.getMetrics(dm);

        screenHeight = (dm.heightPixels > dm.widthPixels ? dm.widthPixels : dm.heightPixels);
        screenWidth = (dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels);
        screenDpi = dm.densityDpi;
        screenDensity = dm.density;
    }

    /**
     * Returns the vertical extent for the current orientation: the shorter side in landscape,
     * otherwise the longer side.
     */
    public static int GetScreenHeight(Context context)
    {
        if(screenDensity <=0 || screenHeight<=0 || screenWidth<=0) {
            Initialize(context);
        }
        // Orientation is read on every call, so the answer follows rotation while the cached sides
        // stay fixed.
        int main_side_height = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? screenHeight : screenWidth);
        return main_side_height;
    }

    /**
     * Mirrors GetScreenHeight, returning the longer side in landscape and the shorter side
     * otherwise.
     */
    public static int GetScreenWidth(Context context)
    {
        if(screenDensity <=0 || screenHeight<=0 || screenWidth<=0) {
            Initialize(context);
        }
        int main_side_width = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? screenWidth : screenHeight);
        return main_side_width;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only density is checked before calling Initialize, because Initialize sets all four fields
     * together. Density 2.0 with a 1080 short side picks 1.6 and returns 17.28. The result stays a
     * float, unlike the int sizes below.
     */
    public static final float GetDefaultTextSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        // The first bracket whose upper bound the density meets wins, and densities above 4 keep
        // this initial value.
        float height_factor = 2;
        if(screenDensity <=0.75f){
            height_factor = 4.8f;
        }
        else if(screenDensity <=1){
            height_factor = 3.8f;
        }
        else if(screenDensity <=1.4f){
            height_factor = 2.8f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 3.0f;
        }
        else if(screenDensity <=2){
            height_factor = 1.6f;
        }
        else if(screenDensity <=3){
            height_factor = 1.6f;
        }
        else if(screenDensity <=4){
            height_factor = 1.2f;
        }
        float default_text_size = (height_factor/100)*screenHeight;
        return default_text_size;

    }

    /**
     * Uses the same bracket scheme with its own percentages; for example density 3.0 and a 1080
     * short side give 1.8% of 1080, which is 19.44.
     */
    public static final float GetPagerDotSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 2;
        if(screenDensity <=0.75f){
            height_factor = 5.0f;
        }
        else if(screenDensity <=1){
            height_factor = 4f;
        }
        else if(screenDensity <=1.4f){
            height_factor = 3.0f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 3.2f;
        }
        else if(screenDensity <=2){
            height_factor = 2f;
        }
        else if(screenDensity <=3){
            height_factor = 1.8f;
        }
        else if(screenDensity <=4){
            height_factor = 2f;
        }
        float pager_dot_size = (height_factor/100)*screenHeight;
        return pager_dot_size;

    }

    /**
     * There is no 1.4 bracket, so every density above 1 up to 1.5 uses 1%. The product is
     * truncated, so 1% of 720 is 7.2 and the method returns 7.
     */
    public static final int GetFooterButtonPadding(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 0.75f;
        if(screenDensity <=0.75f){
            height_factor = 3f;
        }
        else if(screenDensity <=1){
            height_factor = 2;
        }
        else if(screenDensity <=1.5f){
            height_factor = 1;
        }
        else if(screenDensity <=2){
            height_factor = 1.5f;
        }
        else if(screenDensity <=3){
            height_factor = 1;
        }
        else if(screenDensity <=4){
            height_factor = 0.5f;
        }
        float footer_button_padding = (height_factor/100)*screenHeight;
        return (int)footer_button_padding;

    }

    /**
     * For example, density 2.625 falls in the up-to-3 bracket, and 12% of 1080 is 129.6, which
     * truncates to 129.
     */
    public static final int GetFooterButtonSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 10;
        }
        else if(screenDensity <=1){
            height_factor = 10;
        }
        else if(screenDensity <=1.4f){
            height_factor = 9f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 10f;
        }
        else if(screenDensity <=2){
            height_factor = 8f;
        }
        else if(screenDensity <=3){
            height_factor = 12f;
        }
        else if(screenDensity <=4){
            height_factor = 12;
        }
        float footer_button_size = (height_factor/100)*screenHeight;
        return (int)footer_button_size;

    }

    /**
     * Uses the same percentage table as GetFooterButtonSize, so the two sizes always match on a
     * given display.
     */
    public static final int GetHeaderImageSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 10;
        }
        else if(screenDensity <=1){
            height_factor = 10;
        }
        else if(screenDensity <=1.4f){
            height_factor = 9f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 10f;
        }
        else if(screenDensity <=2){
            height_factor = 8f;
        }
        else if(screenDensity <=3){
            height_factor = 12f;
        }
        else if(screenDensity <=4){
            height_factor = 12;
        }
        float header_image_size = (height_factor/100)*screenHeight;
        return (int)header_image_size;

    }

    /**
     * The percentages here are much larger; density 4.0 with a 1440 short side gives 55% of 1440,
     * which is 792.
     */
    public static final int GetHomeMenuButtonSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 28f;
        }
        else if(screenDensity <=1){
            height_factor = 28f;
        }
        else if(screenDensity <=1.4f){
            height_factor = 30f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 28f;
        }
        else if(screenDensity <=2){
            height_factor = 25f;
        }
        else if(screenDensity <=3){
            height_factor = 33f;
        }
        else if(screenDensity <=4){
			height_factor = 55f;
        }
        float row_height = (height_factor/100)*screenHeight;
        return (int)row_height;
    }

    /**
     * This icon size is the basis for HomeScreenHaveSingleLandscapeRow; density 2.0 with a 1080
     * short side gives 540.
     */
    public static final int GetHomeMenuButtonIconSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 25f;
        }
        else if(screenDensity <=1){
            height_factor = 25f;
        }
        else if(screenDensity <=1.4f){
            height_factor = 50f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 50f;
        }
        else if(screenDensity <=2){
            height_factor = 50f;
        }
        else if(screenDensity <=3){
            height_factor = 55f;
        }
        else if(screenDensity <=4){
            height_factor = 55f;
        }
        float icon_height = (height_factor/100)*screenHeight;
        return (int)icon_height;
    }

    /**
     * A separate table for landscape icons; for example density 1.5 picks 27%, so a 720 short side
     * gives 194.
     */
    public static final int GetHomeMenuButtonLandscapeIconSize(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 25f;
        }
        else if(screenDensity <=1){
            height_factor = 25f;
        }
        else if(screenDensity <=1.4f){
            height_factor = 40f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 27f;
        }
        else if(screenDensity <=2){
            height_factor = 50f;
        }
        else if(screenDensity <=3){
            height_factor = 32f;
        }
        else if(screenDensity <=4){
            height_factor = 45f;
        }
        float icon_height = (height_factor/100)*screenHeight;
        return (int)icon_height;
    }

    /**
     * For example, density 1.5 picks 50%, so a 720 short side returns 360.
     */
    public static final int GetSplashScreenLogo1Size(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 25f;
        }
        else if(screenDensity <=1){
            height_factor = 25f;
        }
        else if(screenDensity <=1.4f){
            height_factor = 25f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 50f;
        }
        else if(screenDensity <=2){
            height_factor = 35f;
        }
        else if(screenDensity <=3){
            height_factor = 55f;
        }
        else if(screenDensity <=4){
            height_factor = 50f;
        }
        float icon_height = (height_factor/100)*screenHeight;
        return (int)icon_height;
    }

    /**
     * Uses the same table as GetFooterButtonSize and GetHeaderImageSize.
     */
    public static final int GetSplashScreenLogo2Size(Context context)
    {
        if(screenDensity <=0) {
            Initialize(context);
        }

        float height_factor = 10;
        if(screenDensity <=0.75f){
            height_factor = 10;
        }
        else if(screenDensity <=1){
            height_factor = 10;
        }
        else if(screenDensity <=1.4f){
            height_factor = 9f;
        }
        else if(screenDensity <=1.5f){
            height_factor = 10f;
        }
        else if(screenDensity <=2){
            height_factor = 8f;
        }
        else if(screenDensity <=3){
            height_factor = 12f;
        }
        else if(screenDensity <=4){
            height_factor = 12;
        }
        float logo_size = (height_factor/100)*screenHeight;
        return (int)logo_size;

    }

    /**
     * Returns true only in landscape, and only when the current height does not exceed the icon
     * size times a density factor.
     */
    public static boolean HomeScreenHaveSingleLandscapeRow(Context context)
    {
        boolean should_show_single_row;
        // This call runs Initialize if needed, which must happen before screenDensity is read in
        // the brackets below.
        int btn_size = GetHomeMenuButtonIconSize(context);

        float height_factor = 1.9f;
        if(screenDensity <=0.75f){
				height_factor = 1.9f;
        }
        else if(screenDensity <=1){
				height_factor = 1.9f;
        }
        else if(screenDensity <=1.4f){
				height_factor = 2f;
        }
        else if(screenDensity <=1.5f){
				height_factor = 2.1f;
        }
        else if(screenDensity <=2){
				height_factor = 1.9f;
        }
        else if(screenDensity <=3){
				height_factor = 1.9f;
        }
        else if(screenDensity <=4){
				height_factor = 1.9f;
        }

        float temp = btn_size*height_factor;

        // With density 2.0 and a 1080 short side, the icon is 540 and 540 times 1.9 is 1026.
        // Landscape height 1080 exceeds that, so the result is false.
        should_show_single_row = (GetScreenHeight(context) > temp ? false : true);

        // Portrait always answers false, whatever the comparison found.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE? should_show_single_row : false;
    }
}
