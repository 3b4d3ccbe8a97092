/*
 * Base fragment that inflates its layout once per view lifetime and, once the host activity
 * exists, applies status bar padding and icon colour, registers with EventBus if enabled, then
 * calls initViews and initData. rootView caches the inflated view until onDestroyView clears it.
 * EventBus registration is made in onActivityCreated and removed in onDestroy, each guarded by
 * isRegistered.
 */
package com.bravevo.withme.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravevo.withme.util.StatusBarUtil
import org.greenrobot.eventbus.EventBus

/**
 * Base fragment with optional status bar padding and optional EventBus
 * registration. Subclasses provide layout resources and initialization hooks.
 */
abstract class BaseFragment : Fragment() {
    private var rootView: View? = null
    private var hostActivity: Activity? = null

    protected open fun hasStatusBarPadding(): Boolean = false

    protected open fun isLightStatusBar(): Boolean = true

    abstract fun getLayoutId(): Int

    protected open fun isEventBusEnabled(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the cached view if it still exists, so prepareView and inflation run only when no
        // view is cached.
        if (rootView == null) {
            prepareView()
            rootView = inflater.inflate(getLayoutId(), container, false)
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostActivity = activity
        if (hasStatusBarPadding()) {
            val rootView = view
            if (rootView != null) {
                // Adds the status bar height to the existing top padding; for a 24px bar and 8px
                // padding the top becomes 32px.
                rootView.setPadding(rootView.paddingLeft, StatusBarUtil.getStatusBarHeight() + rootView.paddingTop,
                        rootView.paddingRight, rootView.paddingBottom)
            }
        }

        if (isLightStatusBar()) {
            activity?.let { StatusBarUtil.setLightStatusBar(it, true) }
        } else {
            activity?.let { StatusBarUtil.setLightStatusBar(it, false) }
        }

        // The isRegistered check keeps a second pass from registering again, which EventBus
        // rejects with an exception.
        if (isEventBusEnabled() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Both hooks run after the view is created and the activity is attached, so views and
        // activity can be used in them.
        initViews()
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Passes the current hint back in, so hint-dependent logic in overrides runs again on each
        // resume.
        setUserVisibleHint(userVisibleHint)
    }

    override fun onDestroyView() {
        // Clearing the cache makes the next onCreateView inflate a new view instead of returning
        // one that has been detached.
        rootView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isEventBusEnabled() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Override to prepare fragment before inflating layout.
     */
    protected open fun prepareView() {
        // No-op by default.
    }

    /**
     * Initialize UI components.
     */
    protected open fun initViews() {
        // Default no-op.
    }

    /**
     * Initialize data sources or listeners.
     */
    protected open fun initData() {
        // Default no-op.
    }
    companion object BaseFragmentCompanion
}
