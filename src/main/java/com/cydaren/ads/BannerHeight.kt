package com.cydaren.ads

import android.content.res.Resources

/**
 * Standard banner height in dp: 90 on tablets (smallest width of 600dp and up), 50 on phones.
 */
fun calculateBannerHeight(): Int {
    // Reads the system configuration, not the app's, so app-level configuration overrides don't
    // change the height.
    return if (Resources.getSystem().configuration.smallestScreenWidthDp >= 600) 90 else 50
}
