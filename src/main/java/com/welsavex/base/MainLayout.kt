/*
 * Builds the main screen in code. A two-page ViewPager2 sits under a bar of four text tabs, and a
 * bottom ViewAnimator switches between an up-arrow and a menu RecyclerView. Page changes and arrow
 * taps are forwarded to MainActivity. TypedListAdapter picks an ItemBinder for each item by its
 * class, and SpacingDecoration pads list items at both ends and between them.
 */
package com.welsavex.base

import android.animation.*
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.view.*
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.welsavex.health.R
import com.welsavex.health.activity.MainActivity

class MainLayout(activity: MainActivity) : FrameLayout(activity) {
    val mainView = ViewPager2(activity)
    /**
     * List order fixes the aliases below: 0 is prefs, 1 is chart, 2 is vip and 3 is skin.
     */
    private val words = listOf(R.string.prefs, R.string.chart, R.string.vip, R.string.skin).map {
        TextView(activity).apply { setText(it) }
    }
    val prefs = words[0]
    val chart = words[1]
    val vip = words[2]
    val skin = words[3]
    val barLayout = LinearLayout(activity)
    val arrowUpIv = ImageView(activity)
    val menuView = RecyclerView(activity)
    private val bottom = ViewAnimator(activity)
    var menuAnimator: Animator? = null

    init {
        mainView.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = activity.onPageChanged(position)
        })
        // Width 0 with weight 1 shares the bar equally among the four tabs; -2 is WRAP_CONTENT
        // height.
        words.forEach { barLayout.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        arrowUpIv.setImageResource(R.drawable.arrow_up)
        arrowUpIv.setOnClickListener { activity.onMenuToggled(true) }
        bottom.addView(arrowUpIv)
        bottom.addView(menuView)
        addView(mainView)
        addView(barLayout, LayoutParams(-1, -2))
        // FrameLayout draws later children on top, so adding the bottom area last keeps it above
        // the pager and the bar.
        addView(bottom, LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    fun setMenuIconColor(tint: ColorStateList) {
        words.forEach { it.setTextColor(tint) }
        arrowUpIv.imageTintList = tint
    }

    fun setMenuViewIndex(i: Int) {
        // Any running fade is cancelled first so that two animators never overlap; the newly shown
        // child then fades from alpha 0 to 1.
        menuAnimator?.cancel()
        bottom.displayedChild = i
        menuAnimator = ObjectAnimator.ofFloat(bottom.currentView, View.ALPHA, 0f, 1f).apply { start() }
    }
}

class MainPagerAdapter(activity: MainActivity, id: Int) : FragmentStateAdapter(activity) {
    override fun getItemCount() = 2
    override fun createFragment(position: Int) = PageFragment()
}

class PageFragment : Fragment(), SkinChangeListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ImageView(context).apply {
        setImageResource(if (tag == "f0") R.drawable.page0 else R.drawable.page1)
        // The tint comes from the stored skin at creation; onSkinChanged updates it later.
        imageTintList = AppHelper.currentSkin().palette.iconColor.toTint()
    }
    /**
     * Casts view to ImageView, so this must only be called while the fragment's view exists.
     */
    override fun onSkinChanged(skin: Skin) {
        (view as ImageView).imageTintList = skin.palette.iconColor.toTint()
    }
}

interface ItemBinder<T> {
    fun create(parent: ViewGroup): View
    fun bind(view: View, item: T)
}

class TypedListAdapter(id: Int, private val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val binders = mutableListOf<Pair<Class<*>, ItemBinder<Any>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> register(type: Class<T>, binder: ItemBinder<T>) {
        binders += type to binder as ItemBinder<Any>
    }
    override fun getItemCount() = items.size
    /**
     * The view type is the index of the first registered binder whose class matches the item, so
     * earlier registrations win when classes overlap.
     */
    override fun getItemViewType(position: Int) = binders.indexOfFirst { it.first.isInstance(items[position]) }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(binders[viewType].second.create(parent)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = binders[holder.itemViewType].second.bind(holder.itemView, items[position])
}

class SpacingDecoration(private val start: Int, private val between: Int, private val end: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // The first item gets start on the left and later items get between; only the last item
        // gets end on the right. For example, start 8, between 4 and end 8 over three items give
        // lefts 8, 4, 4 and rights 0, 0, 8.
        outRect.left = if (position == 0) start else between
        outRect.right = if (position == state.itemCount - 1) end else 0
    }
}
