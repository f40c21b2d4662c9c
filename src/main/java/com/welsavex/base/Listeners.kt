/*
 * Small adapters that route view clicks and back presses into MainActivity. ClickThrottle gates
 * ThrottledClickListener so that any tap within 500 ms of the last accepted one is dropped; the id
 * then picks a page switch, a VIP purchase or opening the menu. BackPressedAction closes the menu
 * when the bar is hidden and finishes the activity otherwise. AboutZeroFragment offers the VIP
 * purchase in a dialog.
 */
package com.welsavex.base

import android.app.AlertDialog
import android.os.*
import android.view.*
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.fragment.app.DialogFragment
import com.welsavex.health.R
import com.welsavex.health.activity.MainActivity

interface MenuToggleListener { fun onMenuToggled(showMenu: Boolean) }

interface PageListener { fun onPageChanged(position: Int) }

class ClickThrottle {
    /**
     * Starting at -500 makes now - last at least 500 for any non-negative uptime, so the first tap
     * always passes.
     */
    private var last = -500L

    fun allow(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - last < 500) return false
        last = now
        return true
    }
}

fun ThrottledClickListener(throttle: ClickThrottle, activity: MainActivity, id: Int) = View.OnClickListener {
    if (throttle.allow()) when (id) {
        0, 1 -> activity.binding.mainView.currentItem = id
        2 -> activity.purchaseManager.purchaseVip()
        3 -> activity.onMenuToggled(true)
    }
}

class MainActivityCallback(private val activity: MainActivity) : (Skin) -> Unit, Runnable {
    override fun invoke(skin: Skin) = activity.applySkin(skin, false)
    override fun run() = activity.applySkin(AppHelper.currentSkin(), true)
}

class GlobalLayoutListener(private val view: View, private val callback: Runnable) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener is removed before running the callback, so the callback runs once, after
        // the first layout pass only.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        callback.run()
    }
}

fun BackPressedAction(activity: MainActivity) = Runnable {
    if (activity.binding.barLayout.isGone) activity.onMenuToggled(false) else activity.finish()
}

class BackCallback(private val action: Runnable) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = action.run()
}

class AboutZeroFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(context).setMessage(R.string.vip_needed)
        .setPositiveButton(R.string.vip) { _, _ -> AppPurchases.manager.purchaseVip() }.create()
}
