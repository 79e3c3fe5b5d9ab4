package com.estimote.sdk;

import android.content.Context;

/**
 * Stand-in for Estimote's BeaconManager (a device, not served here): plain, it ranges nothing.
 */
public class BeaconManager {
    public BeaconManager(Context context) {
    }
}
