/*
 * Holds the fields of one old-format zone as public Serializable fields; ZoneStructv2's converting
 * constructor copies them.
 */
package com.bravotro.android.earthquakestracker.zones;

import java.io.Serializable;

/**
 * The old zone record of files/myzones.dat, read only to migrate it to {@link ZoneStructv2}.
 */
public class ZoneStruct implements Serializable {

    /**
     * Fixed at 1L so stored records still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String zoneName;
    public double minMagMessage;
    public double minMagSound;
    public double minMagVoice;
    public double zoneCenterLat;
    public double zoneCenterLon;
    public long zoneRadius;
    public boolean isActive = true;
}
