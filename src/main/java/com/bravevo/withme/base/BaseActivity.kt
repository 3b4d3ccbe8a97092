/*
 * Base activity that fixes the order of setup steps in onCreate: orientation lock, optional full
 * screen, the saved bundle, data hooks, the layout, the status bar colour, listeners, and finally
 * the common title bar views. The saved bundle comes from the intent extras on first launch and
 * from saved state afterwards, and it is written back on save. Share results are forwarded to
 * UMShareAPI.
 */
package com.bravevo.withme.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bravevo.withme.R
import com.bravevo.withme.util.StatusBarUtil
import com.ui.extensions.getColorEx
import com.umeng.socialize.UMShareAPI

abstract class BaseActivity : BaseStatusBarActivity() {

    protected lateinit var savedBundle: Bundle
    private var resumed: Boolean = false
    private var titleView: TextView? = null
    private var leftIcon: ImageView? = null
    private var rightIcon: ImageView? = null

    protected fun getTitleView(): TextView? = titleView

    protected fun getLeftIcon(): ImageView? = leftIcon

    protected open fun isPortraitOnly(): Boolean = true

    protected open fun isFullScreen(): Boolean = false

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning true from an override skips every later step, including setContentView; the
        // default always returns false.
        if (applyOrientationLock()) {
            return
        }

        if (isFullScreen()) {
            // Window features must be requested before setContentView, which is why this comes
            // ahead of the layout.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        loadSavedBundle(savedInstanceState)
        // onBundleReady also runs again from onRestoreInstanceState, so on recreation a subclass
        // sees it twice.
        onBundleReady(savedBundle)
        // Runs before setContentView, so findViewById returns null here.
        initData()

        setContentView(getLayoutId())

        updateStatusBar()
        if (shouldFitStatusBar()) {
            StatusBarUtil.setStatusBarColor(this, baseContext.getColorEx(R.color.white))
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.TRANSPARENT)
        }

        initListeners()

        setupViews()
        // Called after setupViews and replaces its back-press listener on leftIcon, so by default
        // the left icon calls finish().
        setupCloseButton()
    }

    open fun setupViews() {
        // Initialize common views
        titleView = findViewById(R.id.titleTv)
        leftIcon = findViewById(R.id.leftIv)
        rightIcon = findViewById(R.id.rightIv)

        leftIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    /**
     * Setup close button. Override to customize close button behavior.
     */
    open fun setupCloseButton() {
        leftIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    open fun initData() {
        // Called before the content view is set
    }

    open fun initListeners() {
        // Called after the status bar is set up
    }

    protected open fun applyOrientationLock(): Boolean {
        if (isPortraitOnly()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores savedBundle under its own key so loadSavedBundle can find it after recreation.
        outState.putBundle("baseSavedBundle", savedBundle)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        loadSavedBundle(savedInstanceState)
        onBundleReady(savedBundle)
    }

    private fun loadSavedBundle(savedInstanceState: Bundle?) {
        savedBundle = if (savedInstanceState == null) {
            // On first launch the intent extras become savedBundle; with no extras an empty Bundle
            // keeps savedBundle non-null.
            intent.extras ?: Bundle()
        } else {
            savedInstanceState.getBundle("baseSavedBundle") ?: Bundle()
        }
    }

    open fun onBundleReady(bundle: Bundle) {
        // Hook for subclasses that need bundle data during restore/create
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to the share SDK so its share and login callbacks are
        // delivered.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    companion object BaseActivityCompanion
}
