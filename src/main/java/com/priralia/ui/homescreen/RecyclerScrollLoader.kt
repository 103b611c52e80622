/*
 * Watches a vertical list's scrolling and asks LoadNewMatches for more matches once the last item
 * is fully on screen, passing the current item count as the offset. The first onScrolled call
 * caches the RecyclerView and its LinearLayoutManager. The visibility helpers read those cached
 * fields, so they work only after a scroll event has arrived.
 */
package com.priralia.ui.homescreen

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.View

class RecyclerScrollLoader (
    val loadNewMatchesListener: LoadNewMatches?
) : RecyclerView.OnScrollListener() {

    interface LoadNewMatches {
        fun onLoadNewMatches(offset: Int)
    }

    private var layoutManager: LinearLayoutManager? = null
    private var itemsCount: Int = 0 // total items inflated
    private var lastVisibleItem: Int = 0 // last item user is viewing
    private var recyclerView: RecyclerView? = null
    private var state: Int = -1
    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // The layout manager must be a LinearLayoutManager, or the cast throws.
        if (this.recyclerView == null) {
            this.recyclerView = recyclerView
            this.layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        }
        itemsCount = this.layoutManager?.itemCount ?: 0
        lastVisibleItem = this.layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0

        // Example: with 20 items and item 19 fully visible, the listener gets offset 20. With no
        // items both sides are -1, so it fires with offset 0.
        if ((itemsCount) - 1 == lastVisibleItem) {
            loadNewMatchesListener?.onLoadNewMatches(itemsCount)
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        state = newState
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    /**
     * Walks children from fromIndex toward toIndex, exclusive, and returns the first that overlaps
     * the padded area. When completelyVisible is set it instead returns the first lying wholly
     * inside. Failing that, it returns the first partial child if accepted, else null.
     */
    internal fun findOneVisibleChild(
        fromIndex: Int,
        toIndex: Int,
        completelyVisible: Boolean,
        acceptPartiallyVisible: Boolean
    ): View? {
        val helper =
            OrientationHelper.createVerticalHelper(this.layoutManager)
        val start = helper.startAfterPadding
        val end = helper.endAfterPadding
        val next = if (toIndex > fromIndex) 1 else -1
        var partiallyVisible: View? = null
        var i = fromIndex
        while (true) {
            if (i == toIndex) {
                return partiallyVisible
            }

            val child = layoutManager!!.getChildAt(i)
            val childStart = helper.getDecoratedStart(child)
            val childEnd = helper.getDecoratedEnd(child)
            if (childStart < end && childEnd > start) {
                if (!completelyVisible) {
                    return child
                }

                if (childStart >= start && childEnd <= end) {
                    return child
                }

                if (acceptPartiallyVisible && partiallyVisible == null) {
                    partiallyVisible = child
                }
            }
            i += next
        }
    }

    /**
     * Scans from the last child down to index 0, returning NO_POSITION when none is fully visible.
     */
    fun findLastCompletelyVisibleItemPosition(): Int {
        val child = findOneVisibleChild(
            layoutManager!!.childCount - 1,
            -1,
            true,
            false
        )
        return if (child == null) RecyclerView.NO_POSITION else recyclerView!!.getChildAdapterPosition(child)
    }
}
