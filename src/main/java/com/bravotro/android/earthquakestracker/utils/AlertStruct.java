/*
 * Pairs one quake with its alert type and a dismissed flag; the fixed serialVersionUID lets a
 * saved alert list be read back while the fields stay compatible.
 */
package com.bravotro.android.earthquakestracker.utils;

import com.bravotro.android.earthquakestracker.EqDataStruct;

import java.io.Serializable;

/**
 * One in-app alert (AlertManager): its own copy of the quake and the alert type, 0 proximity or
 * zone, 1 magnitude (world-wide). AlertManager stores a list of them in alertsData.dat.
 */
public class AlertStruct implements Serializable {
    private static final long serialVersionUID = 1L;

    public final EqDataStruct eqDataStruct;
    public final int alertType;
    public boolean isDismissed = false;

    public AlertStruct(EqDataStruct eqDataStruct, int alertType) {
        // Holds a new EqDataStruct built from the argument, not the caller's object.
        this.eqDataStruct = new EqDataStruct(eqDataStruct);
        this.alertType = alertType;
    }

    public void setDismissed() {
        isDismissed = true;
    }
}
