/*
 * Lets the grid give up scrolling and take its whole height once isExpanded is set, and measures
 * it normally otherwise.
 */
package com.selrarix.huaylaos.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/** A GridView that, when expanded, is measured at its full height (for use inside a ScrollView). */
class ExpandableHeightGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {
    var isExpanded = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // AT_MOST with the largest size the mask allows lets every row be measured.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST))
            // Storing the result in layoutParams makes the parent lay out that full height.
            layoutParams.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
