package com.ValraDex.Surah_Yasin;

/**
 * Stand-in for the ad network's settings: the ad network is not part of this app, so no ad is
 * shown (see AdUtils).
 */
public final class AdSettings {

    private AdSettings() { }

    /** Where on a screen an ad goes. */
    public enum Placement {
        /** The screen's contentAdLayout. */
        CONTENT
    }
}
