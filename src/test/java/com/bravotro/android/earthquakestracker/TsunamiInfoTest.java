/*
 * Checks that each of the seven cards on TsunamiInfo starts an ACTION_VIEW intent for its own
 * address, and that MyWebView loads the address given in its myUrl extra. Cards and expected
 * addresses are matched by index in two parallel arrays.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TsunamiInfoTest {

    @Test
    public void eachCardOpensItsCentre() {
        TsunamiInfo activity = Robolectric.buildActivity(TsunamiInfo.class).setup().get();
        // An activity registered for http and https views gives the cards' intents something to
        // resolve to in the shadow package manager.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        // The component names are arbitrary; only the intent filter matters for resolution.
        ComponentName handler = new ComponentName("org.example.browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, browser);

        int[] cards = {ResourceIds.tsunamiGovCard, ResourceIds.ntwcCard, ResourceIds.jmaCard,
                ResourceIds.bomIotwmsCard, ResourceIds.bomTsunamiCard, ResourceIds.inatewsCard,
                ResourceIds.incoisCard};
        String[] urls = {"https://www.tsunami.gov/", "https://ntwc.ncep.noaa.gov/",
                "http://www.jma.go.jp/en/distant_tsunami/WEPA40/indexo.html",
                "http://www.bom.gov.au/tsunami/iotwms/", "http://www.bom.gov.au/tsunami",
                "http://inatews.bmkg.go.id/?act=tsuevents", "https://incois.gov.in/tsunami/eqevents.jsp"};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            // Each click is checked before the next one, so getNextStartedActivity returns this
            // card's intent.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(urls[i], opened.getDataString());
        }
    }

    @Test
    public void webViewLoadsTheGivenAddress() {
        Intent intent = new Intent().putExtra("myUrl", "https://www.tsunami.gov/");
        // setup runs create, start and resume, so the page load has been requested before the
        // check.
        ActivityController<MyWebView> controller = Robolectric.buildActivity(MyWebView.class, intent).setup();
        WebView page = controller.get().findViewById(ResourceIds.pageWebView);
        // ShadowWebView records the loadUrl call without fetching anything.
        assertEquals("https://www.tsunami.gov/", shadowOf(page).getLastLoadedUrl());
    }
}
