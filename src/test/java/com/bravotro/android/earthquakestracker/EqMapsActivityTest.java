/*
 * Checks that the map fragment, added to a host that shows the main_map_icons layout, sets its
 * icons from the AppConfig flags and chooses its status icon from moonPhaseMapStatus. The map
 * fragment and API availability are shadowed. getCreatedFromResId tells which drawable resource
 * each ImageView shows.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import playservices.maps.ShadowGoogleApiAvailability;
import playservices.maps.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSupportMapFragment.class, ShadowGoogleApiAvailability.class})
public class EqMapsActivityTest {

    @Test
    public void mapIconsShowTheLayersAndTheMoonMode() {
        AppConfig.isPlatesOverlayShown = true;
        AppConfig.isVolcanoOverlayShown = false;
        AppConfig.isFocusable = false;
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The layout is in place before the fragment is added, so the icon views exist in the host
        // when the fragment looks for them.
        host.setContentView(R.layout.main_map_icons);
        EqMapsActivity map = new EqMapsActivity();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();

        // The plates state is shown on the filter_mag_icon view and the volcano state on
        // filter_time_icon.
        ImageView plates = host.findViewById(ResourceIds.filter_mag_icon);
        ImageView volcanoes = host.findViewById(ResourceIds.filter_time_icon);
        assertEquals(DrawableIds.plate_icon_on, shadowOf(plates.getDrawable()).getCreatedFromResId());
        assertEquals(DrawableIds.volcano_icon_off, shadowOf(volcanoes.getDrawable()).getCreatedFromResId());
        // The loading text stays visible, because the shadowed map never finishes loading.
        assertEquals(View.VISIBLE, map.loadingText.getVisibility());

        // moon mode 0 shows the moon of now, any other mode goes back to idle
        ImageView status = host.findViewById(ResourceIds.status_icon);
        AppConfig.moonPhaseMapStatus = 0;
        map.updateStatusIcon(host);
        // The expected image is computed with the same call and the same arguments, so the
        // comparison does not depend on the current date.
        int moonNow = EqUtils.getMoonPhase(host, new Date(), false, "48").imageRes;
        assertEquals(moonNow, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(host.getString(StringIds.status_now), ((TextView) host.findViewById(ResourceIds.status_text)).getText());
        AppConfig.moonPhaseMapStatus = 2;
        map.updateStatusIcon(host);
        assertEquals(DrawableIds.status_idle, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Once a mode other than 0 has been shown, the mode is reset to -1.
        assertEquals(-1, AppConfig.moonPhaseMapStatus);
    }
}
