/*
 * Robolectric tests that drive MainActivity through its bindings, menu and back dispatcher.
 * Account, AppFlags and AppPurchases are process-wide, so each test resets them first. start
 * writes the stored skin index before building the activity, so the first skin read sees it. idle
 * advances the main looper by 500 ms, which also clears the click-throttle window.
 */
package com.welsavex.health.activity

import android.graphics.Insets
import android.os.*
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowInsets.*
import android.widget.ImageView
import com.welsavex.base.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val manager = AppPurchases.manager

    @Before
    fun reset() {
        Account.current = Account(false)
        AppFlags.resumeCheck = null
        manager.connection.paid.clear()
    }

    private fun start(skin: Int) = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("skin", skin)
        .commit().let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private val MainActivity.dialogs get() = supportFragmentManager.fragments.count { it is AboutZeroFragment }

    @Test
    fun launch() {
        // -1 and 99 are out of range and must clamp to the first and the last skin.
        for ((stored, i) in listOf(-1 to 0, 99 to 5)) with(start(stored).get().binding) {
            skin.performClick()
            idle()
            assertNotNull(menuView.findViewHolderForAdapterPosition(i))
            assertEquals(Skin.all[i].palette.iconColor, chart.currentTextColor)
        }
    }

    @Test
    fun skinMenu() = with(start(0).get()) {
        binding.arrowUpIv.performClick()
        idle()
        // Position 3 is the first vipOnly skin.
        binding.menuView.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertSame(Skin.all[3], AppHelper.currentSkin())
        assertEquals(Skin.all[3].palette.iconColor, (supportFragmentManager.findFragmentByTag("f0")!!.view as ImageView).imageTintList!!.defaultColor)
        Account.current = Account(true)
        onBackPressedDispatcher.onBackPressed()
        idle()
        // With VIP, closing the menu shows the bar and opens no dialog; without VIP, two further
        // closes leave exactly one AboutZeroFragment.
        assertTrue(binding.barLayout.isShown && dialogs == 0)
        Account.current = Account(false)
        repeat(2) {
            onMenuToggled(false)
            idle()
        }
        assertEquals(1, dialogs)
    }

    @Test
    fun bar() {
        val controller = start(0)
        val activity = controller.get()
        var heard = 0
        manager.purchaseListeners += object : PurchaseListener { override fun onPurchasesChanged() { heard++ } }
        with(activity.binding) {
            chart.performClick()
            mainView.currentItem = 0
            // This tap lands inside the 500 ms throttle window and is ignored, so the page stays
            // at 0.
            chart.performClick()
            assertEquals(0, mainView.currentItem)
            idle()
            chart.performClick()
            assertEquals(1, mainView.currentItem)
            vip.performClick()
            assertFalse(Account.current.vip)
            manager.connection.paid += "vip"
            idle()
            // The first vip tap found nothing paid; once "vip" is added, the second tap sets
            // Account.current.vip. Each tap notified the listener once, which gives heard == 2.
            vip.performClick()
        }
        assertTrue(Account.current.vip && heard == 2)
        controller.destroy()
        // After destroy, the activity must be in neither listener set.
        assertFalse(activity in manager.purchaseListeners || activity in manager.billingListeners)
    }

    @Test
    fun insetsAndBack() = with(start(0).get()) {
        val insets = Builder().setInsets(Type.statusBars(), Insets.of(0, 24, 0, 0)).setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 48))
        binding.dispatchApplyWindowInsets(insets.build())
        assertEquals(24, (binding.barLayout.layoutParams as MarginLayoutParams).topMargin)
        // The expected height is 80 dp plus the 48 px navigation-bar inset.
        assertEquals(80.dpi + 48, menuHeight)
        onBackPressedDispatcher.onBackPressed()
        assertTrue(isFinishing)
    }

    @Test
    fun resumeCheck() {
        val controller = start(3)
        val background = shadowOf(SchedulerPool.thread.looper)
        // Stored skin 3 is locked without VIP. A pause right after resume must leave no dialog,
        // while a resume that stays resumed must produce exactly one.
        controller.pause().resume().pause()
        background.idle()
        idle()
        assertEquals(0, controller.get().dialogs)
        controller.resume()
        background.idle()
        idle()
        assertEquals(1, controller.get().dialogs)
    }
}
