/*
 * Drives a left swipe on chat message rows that slides a row's inner holder view part way open to
 * reveal a block control, and reports a tap on that control through SwipeMessageAction.
 * ItemTouchHelper calls onChildDraw on each frame. While no button is shown, that call installs a
 * chain of RecyclerView touch listeners. The chain moves the shared buttonShowedState from GONE to
 * RIGHT_VISIBLE on release, then waits for a new press and release to hit-test the block view.
 * Each listener replaces the one before it, so the steps run strictly in order: release, press,
 * release.
 */
package com.priralia.ui.chat

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.util.DisplayMetrics
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

/**
 * The callback to handle user swipes for item into the list
 */
class SwipeMessageController(private val swipeActions: SwipeMessageAction) : ItemTouchHelper.Callback() {

    /**
     * Shared by the drawing callbacks and the touch listeners. Only the final release handler sets
     * it back to GONE, and until then onChildDraw stops installing new listeners.
     */
    private var buttonShowedState = ButtonsState.GONE

    enum class ButtonsState {
        GONE,
        RIGHT_VISIBLE
    }

    /**
     * No drag directions are allowed and only a leftward swipe is, so rows cannot be reordered by
     * dragging.
     */
    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int
            = ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT)

    /**
     * Only the row's itemHolder gets the default selection handling, not the whole item view, so
     * the view selected here is the same view that moves in onChildDraw and is reset in clearView.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder != null) {
            val view = (viewHolder as MessagesAdapter.MessageHolder).itemHolder
            getDefaultUIUtil().onSelected(view)
        }
    }

    /**
     * Drags are disabled in getMovementFlags, so a user drag does not reach this.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = true

    /**
     * Left empty, so a completed swipe neither removes the row nor notifies the adapter; the block
     * action comes only from the touch listeners.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val view = (viewHolder as MessagesAdapter.MessageHolder).itemHolder
        getDefaultUIUtil().onDrawOver(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder) {
        val view = (viewHolder as MessagesAdapter.MessageHolder).itemHolder
        getDefaultUIUtil().clearView(view)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val view = (viewHolder as MessagesAdapter.MessageHolder).itemHolder
        var swipe: Float = dX

        // Only swipe frames change the offset; for any other action state the raw dX is used, and
        // it is still divided by four below.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (buttonShowedState != ButtonsState.GONE) {
                if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                    // For a leftward offset dX is already the smaller value, e.g. dX = -200 gives
                    // min(-200, 50) = -200; a rightward dX = 40 gives min(40, -10) = -10.
                    swipe = Math.min(dX, -dX/4)
                }
            } else {
                // This runs on every swipe frame while the state is GONE, so the listener is
                // replaced each frame and the last one installed holds the latest dX.
                setTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        // The holder moves a quarter of the finger distance, e.g. dX = -200 draws it 50 pixels to
        // the left.
        getDefaultUIUtil().onDraw(c, recyclerView, view, swipe/4, dY, actionState, isCurrentlyActive)
    }

    private fun setTouchListener(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                if (motionEvent.action == MotionEvent.ACTION_CANCEL || motionEvent.action == MotionEvent.ACTION_UP) {
                    // True for any negative dX (e.g. -200 < 50) and false for zero or a rightward
                    // offset, so any leftward drag at release marks the button as visible.
                    if (dX < -dX/4) {
                        buttonShowedState = ButtonsState.RIGHT_VISIBLE
                    }
                    if (buttonShowedState != ButtonsState.GONE) {
                        // Swaps this listener for one that waits for the next ACTION_DOWN, so a
                        // tap only counts after a fresh press.
                        setTouchDownListener(c, recyclerView, viewHolder, dX, dY,
                                actionState, isCurrentlyActive)
                    }
                }
                // Returning false lets the RecyclerView and ItemTouchHelper still handle the
                // event.
                return false
            }
        })
    }

    private fun setTouchDownListener(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                if (motionEvent!!.action == MotionEvent.ACTION_DOWN) {
                    // The press only arms the release handler; the hit-test uses the position of
                    // the following release, not this press.
                    setTouchUpListener(c, recyclerView, viewHolder, dX, dY,
                            actionState, isCurrentlyActive)
                }
                return false
            }
        })
    }

    private fun setTouchUpListener(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                   dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // Draws the row through the base callback with a zero horizontal offset to
                    // close it, then installs a listener that ignores all touches. This ends the
                    // chain until onChildDraw starts it again.
                    super@SwipeMessageController.onChildDraw(c, recyclerView, viewHolder,
                            0f, dY, actionState, isCurrentlyActive)
                    recyclerView.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                            return false
                        }
                    })

                    val currentHolder = viewHolder as MessagesAdapter.MessageHolder

                    // Notify the block action when the touch ends over the block button
                    if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                        // The touch point is in RecyclerView coordinates, while the rectangle is
                        // the block view's global visible area. END_TOUCH_POSITION, converted to
                        // pixels, is added to y before the test.
                        if (isViewContains(currentHolder.blockMatch, motionEvent.x,
                                        motionEvent.y + convertDpToPixel(END_TOUCH_POSITION))) {
                            swipeActions.onBlockedClicked(viewHolder.adapterPosition)
                        }
                    }
                    // Reset even when the tap misses, so the next swipe starts the listener chain
                    // again.
                    buttonShowedState = ButtonsState.GONE
                }
                return false
            }
        })
    }

    /**
     * The float coordinates are truncated to ints and tested against the part of the view that is
     * visible on screen.
     */
    private fun isViewContains(view: LinearLayout, rX: Float, rY: Float): Boolean {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect.contains(rX.toInt(), rY.toInt())
    }

    /**
     * Scales by densityDpi / 160 from the system display metrics and rounds, e.g. 64 dp at 480 dpi
     * gives 64 × 3 = 192 pixels.
     */
    private fun convertDpToPixel(dp: Float): Float = Math.round(dp * (Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toFloat()

    companion object {
        private const val START_TOUCH_POSITION = 0f
        // Vertical offset in dp added to the touch point before the block view is hit-tested.
        private const val END_TOUCH_POSITION = 64f
        private const val TOUCH_POSITION_LENGTH = 160f
    }
}
