package com.ValraDex.Surah_Yasin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the ad network is not part of this app, so no ad is shown and
 * the screens' ad layouts stay empty.
 */
public final class AdUtils {

    private AdUtils() { }

    /** Would load an ad into the layout; shows none. */
    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.Placement placement) {
    }

    /** Would fetch new ads; there are none. */
    public static void refresh() {
    }
}
