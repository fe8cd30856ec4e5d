package com.wellavia.lsly.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * Keeps the content view as tall as the window's visible frame, so that with the coloured status
 * bar the page's input fields stay above the soft keyboard as it opens and closes.
 */
class AndroidBug5497Workaround(activity: Activity) {
    private val childOfContent: View = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val visible = Rect()
        childOfContent.getWindowVisibleDisplayFrame(visible)
        val usableHeightNow = visible.bottom - visible.top
        if (usableHeightNow != usableHeightPrevious) {
            childOfContent.layoutParams.height = usableHeightNow
            childOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }
}
