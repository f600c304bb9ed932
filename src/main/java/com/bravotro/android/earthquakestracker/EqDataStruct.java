/*
 * Holds one earthquake event as a Serializable record of public fields, with a copy constructor
 * and an update method that copy another record's values field by field. Both copy references for
 * the String and Date fields, so two records can share the same time object. The two copy paths
 * differ in one field: update keeps this record's own antipodePairIndex, and the copy constructor
 * takes it from the source.
 */
package com.bravotro.android.earthquakestracker;

import java.io.Serializable;
import java.util.Date;

public class EqDataStruct implements Serializable {
    public String action;
    public String type;
    public long id;
    public String magtype;
    public double lon;
    String auth;
    public double lat;
    public double depth;
    public double mag;
    double magOld = 0;
    public double magIni = 0;
    public Date time;
    public String flynn_region;
    /**
     * tsunamiID starts as an empty string rather than null, and antipodePairIndex and isMoon start
     * at -1 until they are assigned.
     */
    public String tsunamiID = "";
    public int antipodePairIndex = -1;
    public int isMoon = -1;
    public double moonElevation = 0;
    public EqDataStruct() {
    }

    /**
     * Every field except antipodePairIndex is overwritten from inStruct, so an index already set
     * on this record survives an update.
     */
    public void update(EqDataStruct inStruct) {
        this.action = inStruct.action;
        this.type = inStruct.type;
        this.id = inStruct.id;
        this.magtype = inStruct.magtype;
        this.lon = inStruct.lon;
        this.auth = inStruct.auth;
        this.lat = inStruct.lat;
        this.depth = inStruct.depth;
        this.mag = inStruct.mag;
        this.magOld = inStruct.magOld;
        this.magIni = inStruct.magIni;
        this.time = inStruct.time;
        this.flynn_region = inStruct.flynn_region;
        this.tsunamiID = inStruct.tsunamiID;
        this.isMoon = inStruct.isMoon;
        this.moonElevation = inStruct.moonElevation;
    }

    public EqDataStruct(EqDataStruct inStruct) {
        this.action = inStruct.action;
        this.type = inStruct.type;
        this.id = inStruct.id;
        this.magtype = inStruct.magtype;
        this.lon = inStruct.lon;
        this.auth = inStruct.auth;
        this.lat = inStruct.lat;
        this.depth = inStruct.depth;
        this.mag = inStruct.mag;
        this.magOld = inStruct.magOld;
        this.magIni = inStruct.magIni;
        this.time = inStruct.time;
        this.flynn_region = inStruct.flynn_region;
        this.tsunamiID = inStruct.tsunamiID;
        this.antipodePairIndex = inStruct.antipodePairIndex;
        this.isMoon = inStruct.isMoon;
        this.moonElevation = inStruct.moonElevation;
    }
}
