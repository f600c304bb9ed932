/*
 * A Serializable zone record with public fields and defaults; a second constructor copies an old
 * ZoneStruct.
 */
package com.bravotro.android.earthquakestracker.zones;

import java.io.Serializable;

/**
 * One alert zone as stored in files/myzonesv2.dat (an ObjectOutputStream of ArrayList&lt;ZoneStructv2&gt;).
 * Magnitudes of 0 mean "none"; zoneDepth 1000 means "no depth"; zoneRadius is in the displayed
 * unit (km or miles).
 */
public class ZoneStructv2 implements Serializable {

    /**
     * Fixed, so files written earlier still deserialize after compatible field changes; changing
     * the value makes existing files unreadable.
     */
    private static final long serialVersionUID = 2L;

    public String zoneName;
    public double minMagMessage;
    public double minMagSound;
    public double minMagVoice;
    /**
     * The field initialisers give both constructors the same defaults, so a converted zone gets no
     * alert magnitude, no depth limit, "and" and no quiet-hours bypass.
     */
    public double minMagAlert = 0.0;
    public double zoneCenterLat;
    public double zoneCenterLon;
    public long zoneRadius;
    public int zoneDepth = 1000;
    public String zoneAndOr = "and";
    public boolean bypassQuietHours = false;
    public boolean isActive = true;

    public ZoneStructv2() {
    }

    /** Converts an old (myzones.dat) zone; the alert fields it lacks keep their "none" values. */
    public ZoneStructv2(ZoneStruct old) {
        zoneName = old.zoneName;
        minMagMessage = old.minMagMessage;
        minMagSound = old.minMagSound;
        minMagVoice = old.minMagVoice;
        zoneCenterLat = old.zoneCenterLat;
        zoneCenterLon = old.zoneCenterLon;
        zoneRadius = old.zoneRadius;
        isActive = old.isActive;
    }
}
