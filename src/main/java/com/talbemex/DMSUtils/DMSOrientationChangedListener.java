package com.talbemex.DMSUtils;

/**
 * Told by DMSSensorMgr when the device moves into or out of the flat position.
 */
public interface DMSOrientationChangedListener {

    void OrientationChangedEvent();
}
