/*
 * Colour resource ids for the intro slides and the main screen. Each value is an R.color id, not
 * an ARGB colour, so resolve it through Resources or ContextCompat.getColor before painting.
 * Passing the id where a colour is expected draws the wrong colour without any error.
 * LocationFragment returns settingsSlideColor and settingsSlideAccentColor as its slide background
 * and button colours.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class ColorIds {
    /**
     * Background and accent pairs, one per intro slide: welcome, settings and EULA.
     */
    public static final int welcomeSlideColor = R.color.welcomeSlideColor;
    public static final int welcomeSlideAccentColor = R.color.welcomeSlideAccentColor;
    public static final int settingsSlideColor = R.color.settingsSlideColor;
    public static final int settingsSlideAccentColor = R.color.settingsSlideAccentColor;
    public static final int eulaSlideColor = R.color.eulaSlideColor;
    public static final int eulaSlideAccentColor = R.color.eulaSlideAccentColor;
    // Colours of the main screen (EqMainActivity)
    public static final int colorError = R.color.colorError;
    public static final int colorPanel = R.color.colorPanel;
    public static final int colorStatusText = R.color.colorStatusText;
    public static final int colorText = R.color.colorText;
    public static final int defaultColor = R.color.defaultColor;
    /**
     * Start and end colours of two-colour pairs; keep each start with its matching end.
     */
    public static final int listPulseEnd = R.color.listPulseEnd;
    public static final int listPulseStart = R.color.listPulseStart;
    /**
     * Five magnitude colours from low through medium, high and very high to extreme. They are
     * declared alphabetically, not in that order.
     */
    public static final int magnitudeExtreme = R.color.magnitudeExtreme;
    public static final int magnitudeHigh = R.color.magnitudeHigh;
    public static final int magnitudeLow = R.color.magnitudeLow;
    public static final int magnitudeMedium = R.color.magnitudeMedium;
    public static final int magnitudeVeryHigh = R.color.magnitudeVeryHigh;
    public static final int overflowEnd = R.color.overflowEnd;
    public static final int overflowStart = R.color.overflowStart;
    /**
     * Twenty progress colours listed in text order (1, 10 … 19, 2, 20, 3 …), so declaration order
     * is not numeric order. Look them up by name.
     */
    public static final int progressColor1 = R.color.progressColor1;
    public static final int progressColor10 = R.color.progressColor10;
    public static final int progressColor11 = R.color.progressColor11;
    public static final int progressColor12 = R.color.progressColor12;
    public static final int progressColor13 = R.color.progressColor13;
    public static final int progressColor14 = R.color.progressColor14;
    public static final int progressColor15 = R.color.progressColor15;
    public static final int progressColor16 = R.color.progressColor16;
    public static final int progressColor17 = R.color.progressColor17;
    public static final int progressColor18 = R.color.progressColor18;
    public static final int progressColor19 = R.color.progressColor19;
    public static final int progressColor2 = R.color.progressColor2;
    public static final int progressColor20 = R.color.progressColor20;
    public static final int progressColor3 = R.color.progressColor3;
    public static final int progressColor4 = R.color.progressColor4;
    public static final int progressColor5 = R.color.progressColor5;
    public static final int progressColor6 = R.color.progressColor6;
    public static final int progressColor7 = R.color.progressColor7;
    public static final int progressColor8 = R.color.progressColor8;
    public static final int progressColor9 = R.color.progressColor9;
    public static final int statusOk = R.color.statusOk;
    public static final int statusWarning = R.color.statusWarning;
    public static final int textError = R.color.textError;
    public static final int textNormal = R.color.textNormal;
    public static final int topPulseEnd = R.color.topPulseEnd;
    public static final int topPulseStart = R.color.topPulseStart;
    public static final int swipeColor1 = R.color.swipeColor1;
    public static final int swipeColor2 = R.color.swipeColor2;
    public static final int swipeColor3 = R.color.swipeColor3;
    public static final int swipeColor4 = R.color.swipeColor4;
    public static final int textStrong = R.color.textStrong;
}
