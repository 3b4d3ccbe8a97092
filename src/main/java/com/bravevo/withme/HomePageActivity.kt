/*
 * Hosts three tab fragments (chat, comment, tomato clock) in a view pager driven by a bottom tab
 * bar, and ties the soft keyboard to an input field supplied by a child fragment. setupViews
 * registers a message listener that forwards dialog messages to the chat fragment at index 0,
 * connects the proxy, and then fills the fragment list behind the pager adapter. The base class's
 * keyboard-shown and keyboard-hidden callbacks toggle keyboardShown, inputLocked and
 * editTextTouched. dispatchTouchEvent reads those flags to decide whether a touch reaches the
 * views or closes the keyboard. A child fragment takes part by calling setInputEditText and
 * setKeyboardListener.
 */
package com.bravevo.withme

import android.graphics.Rect
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.bravevo.withme.base.BaseKeyBoardStatusActivity
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.module.chat.ChatFragment
import com.bravevo.withme.module.comment.CommentFragment
import com.bravevo.withme.module.tomatoclock.TomatoClockFragment
import com.bravevo.withme.tag.TagMarker
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.StatusBarUtil
import com.ixrivex.IdolConnectProxy
import kotlinx.android.synthetic.main.activity_home_page.*
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip

class HomePageActivity : BaseKeyBoardStatusActivity() {

    /**
     * Registered through setKeyboardListener; it receives the height each time a keyboard show is
     * accepted, and a call when the keyboard hides.
     */
    interface KeyboardStatusListener {
        fun onKeyboardHeightChanged(height: Int)
        fun onKeyboardHidden()
    }

    private var keyboardShown = false // 软键盘是否显示
    /**
     * Set when a keyboard show is accepted and cleared on hide; while it is set,
     * dispatchTouchEvent skips its normal first dispatch.
     */
    private var inputLocked = false // 输入是否锁定
    private var keyboardListener: KeyboardStatusListener? = null
    private var pagerAdapter: FragmentPagerAdapter? = null
    private val fragments: MutableList<Fragment> = mutableListOf()
    private var inputEditText: EditText? = null

    /**
     * Starts true so the first keyboard show is accepted. It is cleared on each accepted show and
     * set again by a touch inside the focused EditText, or 200 ms after a hide.
     */
    private var editTextTouched = true // 输入框触摸

    override fun setupViews() {
        super.setupViews()
        IdolConnectProxy.setMessageListener(object : IdolConnectProxy.ReceiveMessageListener {

            override fun receiveDialogMessage(queryConfigData: QueryConfigData) {
                // Indexing fragments[0] throws if a message arrives before the list is filled; the
                // catch swallows that and any error from playDialogue.
                try {
                    (fragments[0] as? ChatFragment)?.playDialogue(queryConfigData)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        // 连接服务
        IdolConnectProxy.connect()

        supportFragmentManager.fragments.clear()
        pagerAdapter = createPagerAdapter(supportFragmentManager)
        // The adapter reads the fragments list live, so it is attached while the list is empty,
        // and the later notifyDataSetChanged makes it see the three added pages.
        contentVp.adapter = pagerAdapter
        // A limit of 2 keeps both other pages alive whichever of the three is shown.
        contentVp.offscreenPageLimit = 2
        fragments.add(ChatFragment())
        fragments.add(CommentFragment())
        fragments.add(TomatoClockFragment())
        bottomTab.setViewPager(contentVp)
        // Posted to the main thread so the tab selection runs after the current setup pass
        // finishes.
        MainThreadDispatcher.postFunction { bottomTab.setCurrentPageIndex(0) }
        pagerAdapter?.notifyDataSetChanged()

        // 状态栏
        statusBarView.layoutParams?.height = StatusBarUtil.getStatusBarHeight()

        val uri = Uri.parse("/action/switch/environment?environmentId=740446843005353984")
        Logger.log("host=" + uri.host + ", path=" + uri.path + ", scheme=" + uri.scheme + ", environmentId=" + uri.getQueryParameter("environmentId"))
    }

    private fun createPagerAdapter(fm: FragmentManager): FragmentPagerAdapter {
        return object : FragmentPagerAdapter(fm) {

            /**
             * Position indexes straight into fragments, so the order of the adds fixes the tab
             * order: 0 chat, 1 comment, 2 tomato clock.
             */
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Closes the keyboard for whichever view holds focus whenever the activity leaves the
        // foreground.
        currentFocus?.let { hideKeyBoard(it) }
    }

    override fun shouldFitStatusBar(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_home_page
    }

    fun setInputEditText(inputEt: EditText) {
        this.inputEditText = inputEt
        observeKeyboard(inputEt)
    }

    fun setKeyboardListener(listener: KeyboardStatusListener) {
        keyboardListener = listener
    }

    override fun getKeyboardHeightCallback(): ((Int) -> Unit) {
        return {
            // Acts once per show cycle: inputLocked blocks repeated height reports, and
            // editTextTouched must have been set again first. For example, two height reports
            // while the keyboard stays open reach the listener only once.
            if (!inputLocked && editTextTouched) {
                inputLocked = true
                keyboardShown = true
                editTextTouched = false
                inputEditText?.requestFocus()
                keyboardListener?.onKeyboardHeightChanged(it)
                // Focus is requested again after the listener runs, so the field ends up focused
                // whatever the listener did.
                inputEditText?.requestFocus()
            }
        }
    }

    override fun getKeyboardHiddenCallback(): (() -> Unit) {
        return {
            // Hide reports are ignored unless a show was accepted first.
            if (keyboardShown) {
                inputLocked = false
                keyboardShown = false
                keyboardListener?.onKeyboardHidden()
                // After 200 ms the flags reset, so the next keyboard show is accepted even without
                // a fresh touch on the field.
                MainThreadDispatcher.postDelayed({
                    inputLocked = false
                    editTextTouched = true
                }, 200)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 必不可少，否则所有组件都不响应触摸
        var ret = if (!inputLocked) {
            super.dispatchTouchEvent(ev)
        } else {
            false
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val currentFocusView: View? = currentFocus
                if (currentFocusView is EditText) {
                    val rect = Rect()
                    currentFocusView.getGlobalVisibleRect(rect)
                    // Raw coordinates are screen-based, which matches the global visible rect.
                    if (rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                        editTextTouched = true
                    }
                    if (inputLocked) {
                        // Extends the field's area 60 dp upward. A down above that band closes the
                        // keyboard and is consumed; a down inside the band or lower is dispatched
                        // normally. For example, with the field top at 1500 px and 60 dp = 180 px,
                        // a down at y 1300 hides the keyboard and one at y 1400 is dispatched.
                        rect.top -= dip(60)
                        if (ev.rawY < rect.top) {
                            hideKeyBoard(currentFocusView)
                            ret = true
                        } else {
                            ret = super.dispatchTouchEvent(ev)
                        }
                    }
                }
            }
            else -> {
                // While locked, later events still reach the views, but the returned value stays
                // false. A locked down with no EditText in focus is not dispatched at all.
                if (inputLocked) {
                    super.dispatchTouchEvent(ev)
                }
            }
        }
        return ret
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.log("onRequestPermissionsResult")
        // Code 10001 only logs each permission with its grant result. Code 10088 asks the chat
        // fragment to schedule calendar tasks whatever the grant results are.
        if (requestCode == 10001) {
            permissions.forEachIndexed { index, permission ->
                Logger.log("permission=$permission grantResult=${grantResults[index]}")
            }
        }
        if (requestCode == 10088) {
            (fragments[0] as? ChatFragment)?.scheduleCalendarTasks()
        }
    }

    /**
     * EventBus subscriber, active because isEventBusEnabled returns true. On a TagMarker it
     * switches the pager to the index of the first CommentFragment in the list.
     */
    @Subscribe
    fun gotoFeedbackUi(openFeedbackEvent: TagMarker) {
        for (index in fragments.indices) {
            if (fragments[index] is CommentFragment) {
                if (contentVp != null) {
                    contentVp.currentItem = index
                }
                break
            }
        }
    }

    override fun supportsDarkMode(): Boolean {
        return false
    }

    override fun isEventBusEnabled(): Boolean {
        return true
    }

    override fun isAdjustResize(): Boolean {
        return true
    }
}
