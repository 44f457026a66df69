// Stand-in for com.warkiz IndicatorSeekBar (not served here): a SeekBar taking float bounds.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class IndicatorSeekBar(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {
    /**
     * Drops fractions (2.7 becomes 2), unlike IndicatorSeekBar, which keeps float progress.
     */
    fun setMin(min: Float) = setMin(min.toInt())

    fun setMax(max: Float) = setMax(max.toInt())

    fun setProgress(progress: Float) = setProgress(progress.toInt())
}
