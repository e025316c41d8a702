package com.motorola.fmplayer.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.FMAllStationsFragment
import com.motorola.fmplayer.fragment.FMFavoritesFragment
import com.motorola.fmplayer.fragment.FMNowPlayingFragment

/**
 * The main screen's three tabs: now playing, all stations and favourites. Each tab is one fragment
 * for the adapter's life, the one the fragment manager kept from before a recreation or else a new
 * one, so the handlers the screen takes from getItem reach the fragments the pager shows.
 */
class PagerAdapter(fragmentManager: FragmentManager, context: Context) : FragmentPagerAdapter(fragmentManager) {

    private val fragments = (0 until PAGE_COUNT).map { position ->
        fragmentManager.findFragmentByTag(getFragmentTag(position)) ?: when (position) {
            0 -> FMNowPlayingFragment()
            1 -> FMAllStationsFragment()
            else -> FMFavoritesFragment()
        }
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = PAGE_COUNT

    companion object {
        private const val PAGE_COUNT = 3

        /** The tag FragmentPagerAdapter gives a page's fragment in the main screen's pager. */
        @JvmStatic
        fun getFragmentTag(position: Int) = "android:switcher:${R.id.pager}:$position"
    }
}
