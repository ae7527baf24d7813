/*
 * Turns raw touch events on a view into swipe and click callbacks for subclasses to override. Each
 * event first goes to a GestureDetector, whose listener classifies a fling by its dominant axis
 * and distance. Only when the detector does not consume an event does onTouch time the press
 * itself. The down time is kept between calls, so a click needs a down followed by an up on the
 * same listener.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class  OnSwipeClickTouchListener(context: Context) : View.OnTouchListener {
    private val gestureDetector: GestureDetector
    /**
     * Both swipe thresholds are compared with the fling's distance in pixels and its velocity in
     * pixels per second. MAX_TOUCH_DURATION is in milliseconds of event time.
     */
    private val SWIPE_THRESHOLD = 100
    private val SWIPE_VELOCITY_THRESHOLD = 100
    private val MAX_TOUCH_DURATION = 100
    private var mTouchDowntime: Long = 0

    open fun onSwipeRight(): Boolean {
        return false
    }

    open fun onSwipeLeft(): Boolean {
        return false
    }

    fun onSwipeTop(): Boolean {
        return false
    }

    fun onSwipeBottom(): Boolean {
        return false
    }

    open fun onClicked(): Boolean {
        return false
    }

    override fun onTouch(v: View?, event: MotionEvent ): Boolean {
        var result: Boolean = gestureDetector.onTouchEvent(event)
        if (!result) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                mTouchDowntime = event.eventTime;
            } else if (event.action == MotionEvent.ACTION_UP) {
                // A down at 1000 and an up at 1080 give 80 ≤ 100, so onClicked decides the result.
                // An up at 1150 is not a click and returns false.
                if ((event.eventTime - mTouchDowntime) <= MAX_TOUCH_DURATION) {
                    result = onClicked()
                }
            }
        }
        return result;
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // When diffX is -150 and diffY is 40, the fling is horizontal; with a velocity
                // above 100 it calls onSwipeLeft. Equal distances go to the vertical branch.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        result = if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                    }
                }
            } catch (exception: Exception) {
                // A failure here is printed and the fling is reported as unhandled.
                exception.printStackTrace()
            }

            return result
        }
    }

    init {
        // One detector is made per listener. Its inner GestureListener calls back into this
        // instance's overridable handlers.
        gestureDetector = GestureDetector(context, GestureListener())
    }
}
