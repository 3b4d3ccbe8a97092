/*
 * Activity base that estimates whether the soft keyboard is showing from the visible window frame
 * and reports it to the listener and callbacks. It also hides the keyboard when a touch lands
 * outside the focused EditText, and before finish or pause. The soft input mode is chosen in
 * initData, which BaseActivity calls before the layout is set. hideKeyBoard is the shared path
 * that notifies the hidden state only when a keyboard was actually dismissed.
 */
package com.bravevo.withme.base

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.bravevo.withme.util.ScreenUtil

/**
 * Base activity that supports keyboard visibility callbacks and hides the
 * keyboard when touching outside the focused input.
 */
abstract class BaseKeyBoardStatusActivity : BaseActivity() {

    private var listener: KeyboardVisibilityListener? = null

    interface KeyboardVisibilityListener {
        fun onKeyboardShown()

        fun onKeyboardHidden()
    }

    protected open fun isClearFocusOnTouchOutside(): Boolean = true

    protected open fun isAdjustPan(): Boolean = false

    protected open fun getKeyboardHeightCallback(): ((Int) -> Unit) = { _ -> }

    protected open fun getKeyboardHiddenCallback(): (() -> Unit) = {}

    protected open fun getTouchInsideCallback(): (() -> Unit) = {}

    /**
     * Whether touch events are checked to hide the keyboard.
     */
    protected open fun shouldHandleTouchEvents(): Boolean = true

    protected open fun getTopOffset(): Int = 0

    protected open fun getBottomOffset(): Int = 0

    protected open fun isAdjustResize(): Boolean = false

    protected open fun isTouchOutsideCheckEnabled(): Boolean = false

    fun getListener(): KeyboardVisibilityListener? = listener

    fun setListener(listener: KeyboardVisibilityListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initData() {
        super.initData()
        if (isAdjustPan()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        // Checked second, so if both flags are true the resize mode wins.
        if (isAdjustResize()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    protected fun observeKeyboard(inputView: EditText) {
        val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
        val rootView = contentView?.getChildAt(0) ?: return
        rootView.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                // The keyboard height is estimated as root height minus the visible frame bottom:
                // with a 2000px root and frame bottom 1200 the estimate is 800.
                window.decorView.getWindowVisibleDisplayFrame(rect)
                val screenHeight = window.decorView.rootView.height
                val estimatedKeyboardHeight = screenHeight - rect.bottom
                // Counts as shown at one fifth of the screen height or more: on a 2000px screen,
                // 800 passes the 400 threshold. The listener fires on every layout pass, so
                // callbacks can repeat.
                if (estimatedKeyboardHeight >= ScreenUtil.getScreenHeight() / 5) {
                    getKeyboardHeightCallback().invoke(estimatedKeyboardHeight)
                    listener?.onKeyboardShown()
                } else {
                    getKeyboardHiddenCallback().invoke()
                    listener?.onKeyboardHidden()
                }
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!shouldHandleTouchEvents()) {
            return super.dispatchTouchEvent(ev)
        }

        // The event goes to the views first, so a tap on another field can move focus before the
        // checks below.
        val ret = super.dispatchTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_DOWN && currentFocus is EditText) {
            val focusView = currentFocus as EditText
            val focusRect = Rect()
            focusView.getGlobalVisibleRect(focusRect)
            // The offsets move the edges of the focused field's rectangle; a positive bottom
            // offset extends the area that counts as inside.
            focusRect.top += getTopOffset()
            focusRect.bottom += getBottomOffset()
            val touchInside = focusRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
            if (!touchInside && (!isTouchOutsideCheckEnabled() ||
                    (isTouchOutsideCheckEnabled() && !focusRect.contains(focusRect.centerX(), ev.rawY.toInt())))) {
                hideKeyBoard(focusView)
                if (isClearFocusOnTouchOutside()) {
                    focusView.clearFocus()
                }
            }
            if (focusRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                getTouchInsideCallback().invoke()
            }
        }
        return ret
    }

    override fun finish() {
        val focusView = currentFocus
        // Hides the keyboard while the focused view still has a window token, before the activity
        // goes away.
        if (focusView != null) {
            hideKeyBoard(focusView)
        }
        super.finish()
    }

    fun hideKeyBoard(currentFocusView: View) {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val hidden = manager.hideSoftInputFromWindow(currentFocusView.windowToken, 0)
        // hideSoftInputFromWindow returns true only if a keyboard was hidden, so nothing is
        // notified when none was showing.
        if (hidden) {
            listener?.onKeyboardHidden()
            getKeyboardHiddenCallback().invoke()
        }
    }

    override fun onPause() {
        val focusView = currentFocus
        if (focusView != null) {
            hideKeyBoard(focusView)
        }
        super.onPause()
    }
}
