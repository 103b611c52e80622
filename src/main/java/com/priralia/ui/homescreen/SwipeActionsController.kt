/*
 * Adds swipe-to-reveal buttons to RecyclerView rows. A right swipe slides the row by two fifths of
 * the finger distance and paints like and save buttons behind it. A left swipe slides it by one
 * fifth and paints a hide button, or a delete button when isSavedMatches is true. onChildDraw
 * draws the buttons and captures the RecyclerView; onSwiped stores the row in swipedPos and
 * attaches the touch listener for that side, which turns a tap on the row into a SwipeActions call
 * and any touch outside it into closing the row through recoverQueue.
 */
package com.priralia.ui.homescreen

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import android.view.View
import com.priralia.R
import java.util.LinkedList
import java.util.Queue

/**
 * Drag directions are 0 and swipe directions are LEFT or RIGHT, so rows swipe both ways and never
 * drag.
 */
class SwipeActionsController(
        private val context: Context,
        private val swipeActions: SwipeActions,
        private val isSavedMatches: Boolean
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Set on the first onChildDraw; until then every call made through it with ?. does nothing, so
     * the listeners and recoverSwipedItem have no effect before a row is drawn.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Shared by both click handlers: recorded on ACTION_DOWN and compared with the x of ACTION_UP.
     */
    private var startX = 0f
    /**
     * Starts at 0, so the first swipe on any other row also queues row 0 to be refreshed; it
     * becomes NO_POSITION once the open row is closed.
     */
    private var swipedPos = 0
    private val bgLike: Paint = Paint()
    private val bgHide: Paint = Paint()
    private val bgSave: Paint = Paint()
    private val bgDelete: Paint = Paint()
    private var buttonShowedState = ButtonsState.GONE

    /**
     * Pixel distance between down and up above which a touch no longer counts as a tap.
     */
    private val CLICK_ACTION_THRESHOLD = 200
    /**
     * Stays 0.5 until the revealed buttons are first touched; after that it is 0.4 for the left
     * side or 0.2 for the right.
     */
    private var swipeThreshold = 0.5f
    /**
     * Positions of rows waiting to be closed; it may hold NO_POSITION, which recoverSwipedItem
     * skips.
     */
    private val recoverQueue: Queue<Int> = LinkedList()


    enum class ButtonsState {
        GONE,
        LEFT_VISIBLE,
        RIGHT_VISIBLE
    }

    init {
        bgSave.color = context.resources.getColor(R.color.bg_save)
        bgHide.color = context.resources.getColor(R.color.bg_hide)
        bgLike.color = context.resources.getColor(R.color.bg_like)
        bgDelete.color = context.resources.getColor(R.color.selected_button_color)
    }

    /**
     * Attached to the whole RecyclerView after a right swipe and receives every touch on it.
     * Returning false lets the RecyclerView and ItemTouchHelper still handle the same event.
     */
    private val leftItemTouchListener = View.OnTouchListener { _, event ->

        val position = swipedPos
        val intX = event.rawX.toInt()
        val intY = event.rawY.toInt()
        val entryPoint = Point(intX, intY)
        val swipedViewHolder = recyclerView?.findViewHolderForAdapterPosition(position)
        val swipedItem = swipedViewHolder?.itemView
        val rect = Rect()

        // When no holder is found, rect stays empty, so the row test below fails and the else
        // branch runs; the !! is therefore reached only with a holder.
        swipedItem?.getGlobalVisibleRect(rect)

        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) {
            // Only the vertical position is tested here, with raw screen y against the global
            // rect; the x position is checked by the click handler.
            if (rect.top < entryPoint.y && rect.bottom > entryPoint.y) {
                leftButtonsClickListener(event, swipedViewHolder!!)
            } else {
                // After swipedPos is cleared, later touches outside queue NO_POSITION, which
                // recoverSwipedItem ignores.
                recoverQueue.add(swipedPos)
                swipedPos = RecyclerView.NO_POSITION
                recoverSwipedItem() //rest and removed swiped item
            }
        }
        false
    }

    /**
     * Same flow as leftItemTouchListener, but a touch on the row goes to the delete handler.
     */
    private val rightItemTouchListener = View.OnTouchListener { _, event ->

        val position = swipedPos
        val intX = event.rawX.toInt()
        val intY = event.rawY.toInt()
        val entryPoint = Point(intX, intY)
        val swipedViewHolder = recyclerView?.findViewHolderForAdapterPosition(position)
        val swipedItemView = swipedViewHolder?.itemView
        val rect = Rect()

        swipedItemView?.getGlobalVisibleRect(rect)

        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) {
            if (rect.top < entryPoint.y && rect.bottom > entryPoint.y) {
                rightButtonClickListener(event, swipedViewHolder!!)
            } else {
                recoverQueue.add(swipedPos)
                swipedPos = RecyclerView.NO_POSITION
                recoverSwipedItem() //rest and removed swiped item
            }
        }
        false
    }

    /**
     * Example: for an item 1000 px wide, the buttons span 400 px. A tap between 0 and 200 px calls
     * onLikeClicked, and a tap between 200 and 400 px calls onSaveClicked. A tap at exactly 200 px
     * calls neither.
     */
    private fun leftButtonsClickListener(
            event: MotionEvent,
            viewHolder: RecyclerView.ViewHolder
    ) {
        val swipedItemView = viewHolder.itemView
        val buttonsWidth =
                (swipedItemView.width.toFloat() * 2) / 5 // 0.4 of the item width
        // For a 1000 px item, 400 / 1000 gives a threshold of 0.4, which getSwipeThreshold returns
        // for later swipes.
        swipeThreshold = buttonsWidth / swipedItemView.width

        when (event.action) {
            MotionEvent.ACTION_DOWN -> startX = event.x

            MotionEvent.ACTION_UP -> {
                val endX = event.x

                val isAClick = isAClick(startX, endX)

                if (isAClick) {
                    // trigger like
                    if (event.x > swipedItemView.left && event.x < buttonsWidth / 2) {
                        swipeActions.onLikeClicked(viewHolder.adapterPosition)
                    } else if (event.x > buttonsWidth / 2 && event.x < buttonsWidth) {
                        // trigger save
                        swipeActions.onSaveClicked(viewHolder.adapterPosition)
                    }
                }
            }
        }
    }

    /**
     * Example: for an item 1000 px wide with left at 0, a tap with x between 800 and 1000 calls
     * onDeleteClicked. This happens whether the hide icon or the delete icon is drawn.
     */
    private fun rightButtonClickListener(event: MotionEvent, viewHolder: RecyclerView.ViewHolder) {
        val swipedItemView = viewHolder.itemView
        val buttonWidth = (swipedItemView.width.toFloat()) / 5 // 0.2 of the item width
        swipeThreshold = buttonWidth / swipedItemView.width

        when (event.action) {
            MotionEvent.ACTION_DOWN -> startX = event.x

            MotionEvent.ACTION_UP -> {
                val endX = event.x

                val isAClick = isAClick(startX, endX)

                if (isAClick) {
                    // trigger delete
                    if (event.x < swipedItemView.right && event.x > swipedItemView.right - buttonWidth) {
                        swipeActions.onDeleteClicked(viewHolder.adapterPosition)
                    }
                }
            }
        }
    }

    /**
     * Fraction of the item width the row must be dragged before ItemTouchHelper treats it as
     * swiped.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder?): Float {
        return swipeThreshold
    }

    override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
        return defaultValue * 5.0f // higher value means more: difficulty
    }

    /**
     * A fling counts as a swipe once it passes this speed, so one tenth of the default lets slow
     * flings swipe.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return defaultValue * 0.1f // lower values means less difficulty
    }

    override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    /**
     * Remembers the swiped row, attaches the listener for the side that is now open, and closes
     * whatever row was open before.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
            return
        }

        // The current row is not queued, so it stays open while only the previous row is closed.
        if (swipedPos != position) recoverQueue.add(swipedPos)

        swipedPos = position
        // a right swipe reveals the left buttons, a left swipe the right one
        if (direction == ItemTouchHelper.RIGHT) {
            recyclerView?.setOnTouchListener(leftItemTouchListener)
        } else if (direction == ItemTouchHelper.LEFT) {
            recyclerView?.setOnTouchListener(rightItemTouchListener)
        }
        recoverSwipedItem()
    }

    override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder, dx: Float, dY: Float,
            actionState: Int, isCurrentlyActive: Boolean
    ) {
        var dX = dx
        val position = viewHolder.adapterPosition
        var maxLeft = 0f
        var maxRight = 0f

        if (this.recyclerView == null) {
            this.recyclerView = recyclerView
        }

        // A row with no adapter position is recorded and skipped: nothing is drawn and super is
        // not called.
        if (position < 0) {
            swipedPos = position
            return
        }

        val itemView = viewHolder.itemView
        // Icons are square bHeight boxes placed between top+bHeight and bottom−bHeight, so they
        // are centred vertically in the row.
        val bHeight = (itemView.bottom.toFloat() - itemView.top) / 3

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX > 0) {
                buttonShowedState = ButtonsState.LEFT_VISIBLE

                // Example: dX 500 gives maxLeft 200, so the like and save areas are each 100 px
                // wide.
                maxLeft = ((2f * dX) / 5)
                viewHolder.itemView.translationX = maxLeft

                //draw Like and save button
                c.drawRect(RectF(itemView.left.toFloat(), itemView.top.toFloat(), maxLeft / 2, itemView.bottom.toFloat()), bgLike)
                c.drawRect(RectF(itemView.left + maxLeft / 2, itemView.top.toFloat(), maxLeft, itemView.bottom.toFloat()), bgSave)

                val likeBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.like_icon)
                val saveBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.save_icon)
                // Centres each icon in its half of the strip. With maxLeft 400 and bHeight 100,
                // spacing is 50, so the like icon spans left+50 to left+150.
                val spacing = (maxLeft / 2 - (bHeight)) / 2
                val likeRectF =
                        RectF(itemView.left + spacing, itemView.top + bHeight, itemView.left + bHeight + spacing, itemView.bottom - bHeight)
                val saveRectF =
                        RectF(
                                (itemView.left + spacing) + maxLeft / 2,
                                itemView.top + bHeight, itemView.left + spacing + maxLeft / 2 + bHeight, itemView.bottom - bHeight
                        )
                c.drawBitmap(likeBitmap, null, likeRectF, bgLike)
                c.drawBitmap(saveBitmap, null, saveRectF, bgSave)

            } else {
                buttonShowedState = ButtonsState.RIGHT_VISIBLE

                // A left swipe opens only 1/5 of the distance; dX is negative here, so the strip
                // runs from right+maxRight to right.
                maxRight = (dX / 5)

                // Example: dX −500 gives maxRight −100, so the strip runs from right−100 to right.
                viewHolder.itemView.translationX = maxRight

                //draw hide button
                val deleteBgRectF =
                        RectF(itemView.right.toFloat() + (maxRight), itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                val hideBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.hide_math_big)
                // Puts the icon centre at right + maxRight/2, the middle of the strip.
                val spacing = (((maxRight) + (bHeight))) / (2)
                val hideRectF = RectF(
                        (itemView.right.toFloat()) + (spacing) - (bHeight),
                        itemView.top + bHeight,
                        (itemView.right.toFloat()) + (spacing),
                        itemView.bottom - bHeight
                )
                if (isSavedMatches) {
                    val deleteBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.delete_icon)
                    c.drawRect(deleteBgRectF, bgDelete)
                    c.drawBitmap(deleteBitmap, null, hideRectF, bgDelete)
                } else {
                    c.drawRect(deleteBgRectF, bgHide)
                    c.drawBitmap(hideBitmap, null, hideRectF, bgHide)
                }
            }
            // Only one of maxLeft and maxRight is non-zero. Super therefore gets the scaled
            // offset, which matches the translation set above.
            dX = maxLeft + maxRight
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Drains the queue and calls notifyItemChanged for each real position, so the adapter rebinds
     * those rows; this is how an open row is closed.
     */
    @Synchronized
    private fun recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            val position = recoverQueue.poll()
            if (position > -1) {
                recyclerView?.adapter?.notifyItemChanged(position)
            }
        }
    }

    private fun isAClick(startX: Float, endX: Float): Boolean {
        // Example: startX 100 and endX 250 differ by 150, which is at most 200, so the touch
        // counts as a tap.
        return !(Math.abs(startX - endX) > CLICK_ACTION_THRESHOLD)
    }

}
