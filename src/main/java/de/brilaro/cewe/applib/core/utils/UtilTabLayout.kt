/*
 * Keeps a TabLayout in step with a RecyclerView. It creates one empty tab per adapter item.
 * Scrolling selects the tab of the first completely visible item, and selecting or reselecting a
 * tab scrolls the list to that item. The handle holds both listener objects so that disable
 * detaches the same instances enable attached. Calling enable twice without disable adds the tabs
 * and listeners twice.
 */
package de.brilaro.cewe.applib.core.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

class UtilTabLayout {
    class RecyclerViewHandle(
        var recyclerView: RecyclerView,
        var tabLayout: TabLayout
    ) {

        /**
         * Only a LinearLayoutManager is handled; with any other layout manager the tabs are left
         * unchanged.
         */
        private val scroll = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (recyclerView.layoutManager as? LinearLayoutManager)?.also { layoutManager ->
                    tabLayout.getTabAt(layoutManager.findFirstCompletelyVisibleItemPosition())?.takeIf { !it.isSelected }?.select()
                }
            }
        }

        private val tab = object : TabLayout.OnTabSelectedListener {
            // Reselecting the current tab scrolls back to its item, even after the list has
            // scrolled away.
            override fun onTabReselected(selectedTab: TabLayout.Tab?) {
                selectedTab?.also {
                    recyclerView.scrollToPosition(it.position)
                }
            }

            override fun onTabUnselected(selectedTab: TabLayout.Tab?) {
            }

            override fun onTabSelected(selectedTab: TabLayout.Tab?) {
                selectedTab?.also {
                    recyclerView.scrollToPosition(it.position)
                }
            }

        }

        fun enable() {
            // The tab count is read once, here; a null adapter gives zero tabs. After the item
            // count changes, call update.
            repeat(recyclerView.adapter?.itemCount ?: 0) {
                tabLayout.addTab(tabLayout.newTab())
            }
            recyclerView.addOnScrollListener(scroll)
            tabLayout.addOnTabSelectedListener(tab)
        }

        fun disable() {
            recyclerView.removeOnScrollListener(scroll)
            tabLayout.removeOnTabSelectedListener(tab)
            // All tabs are removed so the next enable rebuilds them from the current item count.
            tabLayout.removeAllTabs()
        }

        fun update() {
            disable()
            enable()
        }

    }

    companion object {
        @JvmStatic
        fun setupWithRecyclerView(
            recyclerView: RecyclerView,
            tabLayout: TabLayout
        ): RecyclerViewHandle {
            // The returned handle is already enabled; keep it to call update or disable later.
            return RecyclerViewHandle(recyclerView, tabLayout).also { handle -> handle.enable() }
        }
    }
}
