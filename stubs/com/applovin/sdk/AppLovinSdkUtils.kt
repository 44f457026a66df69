// Stand-in for the AppLovin SDK's utilities (AppLovinSdkUtils): dp to pixel conversion.
package com.applovin.sdk

import android.content.Context

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        return Math.round(dp * context.resources.displayMetrics.density)
    }
}
