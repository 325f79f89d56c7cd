package com.ValraDex.Surah_Yasin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ZzScratchCache {
    @Test public void t() throws Exception {
        Object c = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        System.out.println("DBG ctx=" + c + " avail=" + NetworkUtils.isAvailable() + " ext=" + NetworkUtils.isExternalStorageAvailable());
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService("connectivity")).setActiveNetworkInfo(null);
        System.out.println("DBG offline avail=" + NetworkUtils.isAvailable());
    }
}
