/*
 * A one-shot layout listener that unregisters itself after the nav pill's first layout and then
 * positions the indicator for index 0.
 */
package ru.syrevex.bs

import ru.syrevex.vpn.MainActivity
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class NavPillLayoutListener(
    private val navPill: FrameLayout,
    private val activity: MainActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first, so later layout passes do not move the indicator again.
        navPill.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.positionIndicator(0, false)
    }
}
