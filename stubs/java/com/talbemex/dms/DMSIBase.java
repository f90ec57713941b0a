// Stand-in for the Talbemex DMS SDK, which no registry serves: only what the app calls.
package com.talbemex.dms;

public interface DMSIBase {

    /** How many camera frames the readers read: HIGH all, MEDIUM one in two, LOW one in three, IDLE none. */
    enum DMS_PROFILES {
        LOW, MEDIUM, HIGH, IDLE
    }
}
