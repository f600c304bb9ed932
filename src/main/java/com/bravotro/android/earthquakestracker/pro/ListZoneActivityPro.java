/*
 * Zone list screen whose checkIfSubs always returns true, so the inherited subscription check
 * always passes.
 */
package com.bravotro.android.earthquakestracker.pro;

import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;

public class ListZoneActivityPro extends ListZoneActivity {
    @Override
    protected boolean checkIfSubs() {
        return true;
    }


}
