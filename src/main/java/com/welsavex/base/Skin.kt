/*
 * Defines the six colour skins and how each one appears in the skin menu. SkinItemBinder draws a
 * square in the skin's colour, labels locked skins with the VIP string and reports taps through
 * its callback.
 */
package com.welsavex.base

import android.graphics.Color
import android.view.*
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsavex.health.R

class Palette(val iconColor: Int)

class Skin(val palette: Palette, val vipOnly: Boolean) {
    companion object {
        /**
         * The first three skins are free and indices 3, 4 and 5 are vipOnly; toInt turns each ARGB
         * Long into a colour Int.
         */
        val all = listOf(0xFF4FC3F7, 0xFF81C784, 0xFFFFD54F, 0xFFFF8A65, 0xFFBA68C8, 0xFFF06292)
            .mapIndexed { i, color -> Skin(Palette(color.toInt()), i >= 3) }
    }
}

interface SkinChangeListener { fun onSkinChanged(skin: Skin) }

class SkinItemBinder(private val size: Int, private val callback: (Skin) -> Unit) : ItemBinder<Skin> {
    override fun create(parent: ViewGroup) = TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(size, size)
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
    }

    override fun bind(view: View, item: Skin) = with(view as TextView) {
        setBackgroundColor(item.palette.iconColor)
        text = if (item.vipOnly) context.getString(R.string.vip) else ""
        setOnClickListener { callback(item) }
    }
}
