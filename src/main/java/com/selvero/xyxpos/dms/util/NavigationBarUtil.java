package com.selvero.xyxpos.dms.util;

import android.view.View;
import android.view.Window;

public class NavigationBarUtil {

    /**
     * Hides the navigation and status bars; a swipe from the edge shows them for a moment.
     */
    public static void hideNavigationBar(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
