/*
 * View and menu-item ids for the intro slides and the main screen, used with findViewById and
 * MenuItem.getItemId. LocationFragment finds its text view with locationText.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class ViewIds {
    /**
     * Views of the EULA, consent and location slides: the consent status text, a radio group and
     * two option ids.
     */
    public static final int eulaText = R.id.eulaText;
    public static final int eulaAcceptCheckBox = R.id.eulaAcceptCheckBox;
    public static final int consentStatusText = R.id.consentStatusText;
    public static final int privacyPolicyLink = R.id.privacyPolicyLink;
    public static final int consentRadioGroup = R.id.consentRadioGroup;
    public static final int consentOptionOff = R.id.consentOptionOff;
    public static final int consentOptionOn = R.id.consentOptionOn;
    public static final int locationText = R.id.locationText;
    // Views and menu items of the main screen (EqMainActivity)
    public static final int menuAlertSettings = R.id.menuAlertSettings;
    public static final int menuAutoMoveMap = R.id.menuAutoMoveMap;
    public static final int menuChangelog = R.id.menuChangelog;
    public static final int menuCredits = R.id.menuCredits;
    public static final int menuDefineZones = R.id.menuDefineZones;
    public static final int menuDisclaimer = R.id.menuDisclaimer;
    public static final int menuEula = R.id.menuEula;
    public static final int menuFeedback = R.id.menuFeedback;
    public static final int menuFilters = R.id.menuFilters;
    public static final int menuSearch = R.id.menuSearch;
    public static final int menuSettings = R.id.menuSettings;
    public static final int menuShare = R.id.menuShare;
    public static final int menuShowOnMap = R.id.menuShowOnMap;
    public static final int menuSpaceWeather = R.id.menuSpaceWeather;
    /**
     * visibilityCheckId, infoTitle and infoSnippet are plain view ids outside the menu.
     */
    public static final int visibilityCheckId = R.id.visibilityCheckId;
    public static final int infoTitle = R.id.infoTitle;
    public static final int infoSnippet = R.id.infoSnippet;
}
