/*
 * Application class that, only in the process named after the package, runs app bootstrap and
 * tracks activities through lifecycle callbacks. It keeps a list of created activities and a count
 * of started ones, and posts each lifecycle event to the default EventBus as a TypedTag. Push
 * initialization runs in every process, including ones that skip bootstrap. On SDK 21 and below,
 * MultiDex is installed in attachBaseContext, which runs before onCreate.
 */
package com.bravevo.withme

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Process
import androidx.multidex.MultiDex
import com.bravevo.withme.push2.PushInit
import com.bravevo.withme.tag.TypedTag
import io.flutter.app.FlutterApplication

class WithmeApplication : FlutterApplication() {
    /**
     * Incremented on start and decremented on stop; it returns to zero once every started activity
     * has stopped.
     */
    var startedActivityCount = 0
    private val packageName = "com.bravevo.withme"

    /**
     * Holds activities in creation order; each one is removed when it is destroyed.
     */
    val activities = mutableListOf<Activity>()
    override fun onCreate() {
        super.onCreate()
        val currentProcessName = getCurrentProcessName()
        // The name is lowercased before being compared with the package name.
        if (currentProcessName.toLowerCase() == packageName) {
            AppBootstrap.initialize(this)
            registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    activities.add(activity)
                    // The tag codes 1 to 6 follow lifecycle order: created, started, resumed,
                    // paused, stopped, destroyed. Saving instance state posts nothing.
                    postLifecycleEvent(TypedTag(1, activity.javaClass.simpleName))
                }

                override fun onActivityStarted(activity: Activity) {
                    startedActivityCount++
                    postLifecycleEvent(TypedTag(2, activity.javaClass.simpleName))
                }

                override fun onActivityResumed(activity: Activity) {
                    postLifecycleEvent(TypedTag(3, activity.javaClass.simpleName))
                }

                override fun onActivityPaused(activity: Activity) {
                    postLifecycleEvent(TypedTag(4, activity.javaClass.simpleName))
                }

                override fun onActivityStopped(activity: Activity) {
                    startedActivityCount--
                    postLifecycleEvent(TypedTag(5, activity.javaClass.simpleName))
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                    activities.remove(activity)
                    postLifecycleEvent(TypedTag(6, activity.javaClass.simpleName))
                }
            })
        }
        PushInit.init(this)
    }

    /**
     * Looks for this pid among the running app processes; if no entry matches, the name stays
     * empty and the bootstrap branch is skipped.
     */
    private fun getCurrentProcessName(): String {
        val pid = Process.myPid()
        var processName = ""
        val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                processName = process.processName
                break
            }
        }
        return processName
    }

    fun getTopActivity(): Activity? {
        if (activities.isNotEmpty()) {
            return activities.first()
        }
        return null
    }

    fun postLifecycleEvent(event: TypedTag) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs MultiDex.install only on SDK 21 and below, inside attachBaseContext.
        if (Build.VERSION.SDK_INT <= 21) {
            MultiDex.install(this)
        }
    }
}
