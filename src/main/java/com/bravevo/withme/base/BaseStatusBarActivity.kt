/*
 * Base activity that pads its content root below the status bar and picks the status-bar icon
 * colour. Each setContentView overload adds the padding after super has attached the view.
 * onConfigurationChanged re-runs updateStatusBar, and onCreate and onDestroy pair the EventBus
 * register and unregister calls. Subclasses steer all of this through the four open members.
 */
package com.bravevo.withme.base

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.bravevo.withme.util.StatusBarUtil
import org.greenrobot.eventbus.EventBus

/**
 * 所有Activity都需要适配状态栏的基类
 *
 * 默认为浅色模式（即黑字）
 * 可以通过下列方法进行控制
 * [shouldFitStatusBar] 决定是否需要抬高视图进行状态栏适配
 * [supportsDarkMode] 是否支持深色模式
 * [isLightStatusBar] 默认状态栏颜色
 *
 */
abstract class BaseStatusBarActivity: AppCompatActivity() {

    /**
     * 是否需要抬高布局进行状态栏适配
     */
    protected open fun shouldFitStatusBar(): Boolean = true

    /**
     * EventBus控制标志
     *
     * true 为接收广播
     * false 为不接收广播
     */
    protected open fun isEventBusEnabled(): Boolean = false

    /**
     * 深色模式支持开关
     *
     * true为支持深色模式切换
     * false为仅支持浅色模式
     */
    protected open fun supportsDarkMode(): Boolean = true

    /**
     * 默认状态栏明暗模式开关
     *
     * true为浅色模式，深色字
     * false为深色模式，浅色字
     */
    protected open val isLightStatusBar = true

    /**
     * Subclasses must call super.onCreate before their own setContentView, because a window
     * feature can only be requested before content is added. isEventBusEnabled must give the same
     * answer here and in onDestroy so that registration stays paired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isEventBusEnabled()) {
            EventBus.getDefault().register(this)
        }
        // 移除默认标题栏
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onDestroy() {
        if (isEventBusEnabled()) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * The padding has to come after super, because it targets the first child of
     * android.R.id.content, which super has just attached.
     */
    override fun setContentView(view: View?) {
        super.setContentView(view)
        applyStatusBarPadding()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        applyStatusBarPadding()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        applyStatusBarPadding()
    }

    /**
     * Android calls this only when the activity handles a configuration change itself. Re-reading
     * uiMode here keeps the icon colour in step with a day/night switch.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateStatusBar()
    }

    /**
     * 更新状态栏颜色
     */
    protected open fun updateStatusBar() {
        if (isDarkModeActive()) {
            // 系统主题为深色，强制使用浅色状态栏内容
            StatusBarUtil.setLightStatusBar(this, false)
        } else {
            // 默认主题
            StatusBarUtil.setLightStatusBar(this, isLightStatusBar)
        }
    }

    /**
     * 当前是否为系统深色模式
     */
    fun isDarkModeActive(): Boolean {
        // Masking keeps only the night bits of uiMode. When supportsDarkMode is false, this stays
        // false even in system night mode.
        return supportsDarkMode() &&
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * 增加视图padding，进行状态栏适配
     */
    protected fun applyStatusBarPadding() {
        // The status bar height is added to the existing top padding, so 8px in the layout plus a
        // 24px status bar gives 32px. Nothing happens when the content has no ViewGroup child.
        if (shouldFitStatusBar()) {
            findViewById<View?>(android.R.id.content)
                ?.let { container ->
                    (container as? ViewGroup)?.getChildAt(0)
                }?.let { root ->
                    // 增加状态栏的高度到原有的padding
                    root.setPadding(
                        root.paddingLeft,
                        root.paddingTop + StatusBarUtil.getStatusBarHeight(),
                        root.paddingRight,
                        root.paddingBottom
                    )
                }
        }
    }

}
