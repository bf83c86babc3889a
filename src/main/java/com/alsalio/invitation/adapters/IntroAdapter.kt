/*
 * Backs a ViewPager with one page per layout id. Each page is inflated and added when the pager
 * asks for it, and removed when the pager destroys it.
 */
package com.alsalio.invitation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * One page per layout id, each inflated into the pager when it is needed.
 */
class IntroAdapter(private val layouts: IntArray, private val context: Context) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(layouts[position], container, false)
        // The view was inflated with attachToRoot false, so it is added here. The pager then
        // matches it to its page by identity in isViewFromObject.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view that instantiateItem returned.
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getCount(): Int = layouts.size
}
