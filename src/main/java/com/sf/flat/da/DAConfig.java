/*
 * Keeps the screen width and density from an activity's display metrics for converting dp to
 * pixels.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DAConfig {
    public static int screenWidth;
    private static float density;

    public static void init(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        density = dm.density;
    }

    public static int dpToPx(int dp) {
        // Rounds half up: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px; this is 0 before init runs.
        return (int) (dp * density + 0.5f);
    }
}
