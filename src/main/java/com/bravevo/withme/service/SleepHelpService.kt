/*
 * An accessibility service that only logs: every accessibility event and every gesture id go to
 * Logger, and interruptions are ignored.
 */
package com.bravevo.withme.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.bravevo.withme.util.Logger

class SleepHelpService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {

        Logger.log("onAccessibilityEvent: $event")

    }

    override fun onInterrupt() {
    }

    override fun onGesture(gestureId: Int): Boolean {
        super.onGesture(gestureId)
        Logger.log("gestureId=$gestureId")
        // Returning true reports each gesture as handled, whatever the super call returned.
        return true
    }
}
