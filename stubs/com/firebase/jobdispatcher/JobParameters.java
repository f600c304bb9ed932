// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves: what a running job is told about itself.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Only tag and extras exist here, fewer than the library's JobParameters offers.
 */
public interface JobParameters {
    /** The tag the job was scheduled under. */
    String getTag();

    /** The extras the job was scheduled with (never null). */
    Bundle getExtras();
}
