/*
 * Keeps the application context for preference lookups and derives the current skin from the
 * stored "skin" index. BaseActivity.onCreate must run before any Prefs.getInstance call, because
 * context is lateinit.
 */
package com.welsavex.base

import android.content.*
import android.content.res.*
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

open class BaseActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Prefs.context = applicationContext
        super.onCreate(savedInstanceState)
    }
}

class Prefs(val sp: SharedPreferences) {
    companion object {
        lateinit var context: Context

        fun getInstance(name: String) = Prefs(context.getSharedPreferences(name.ifEmpty { "prefs" }, Context.MODE_PRIVATE))
    }
}

object AppHelper {
    /**
     * A stored -1 clamps to index 0 and 99 clamps to index 5, the last of the six skins.
     */
    fun currentSkin() = Skin.all[Prefs.getInstance("").sp.getInt("skin", 0).coerceIn(0, Skin.all.size - 1)]
}

object AppFlags {
    var resumeCheck: Boolean? = null
}

val Int.dpi get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Int.toTint(): ColorStateList = ColorStateList.valueOf(this)
