/*
 * Robolectric tests of app start-up. They check that the application object is published and the
 * main dispatcher runs on the test thread. They check that activity lifecycle steps arrive as
 * typed tags over the default EventBus. They also check how MainActivity treats a first launch,
 * where the agreement dialog decides between finishing and storing consent, and a launch with a
 * stored session, which forwards to the home screen.
 */
package com.bravevo.withme

import android.content.Context
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.tag.TypedTag
import com.bravevo.withme.ui.ConfirmDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Filled by onTag while this test object is registered on the default EventBus; the first test
     * reads the order and types of what arrived.
     */
    private val tags = mutableListOf<TypedTag>()

    @Subscribe
    fun onTag(tag: TypedTag) {
        tags.add(tag)
    }

    @Test
    fun bootstrapRunsInTheMainProcessAndTracksActivities() {
        val app = RuntimeEnvironment.getApplication() as WithmeApplication
        assertEquals(app, AppContext.app)
        assertTrue(MainThreadDispatcher.handler.looper.thread == Thread.currentThread())
        // Registered only after the application is checked, so the list holds just the tags raised
        // by the activity built next.
        EventBus.getDefault().register(this)
        val controller = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        // setup() drives the activity through its start-up callbacks, and the test expects exactly
        // three tags, of types 1, 2 and 3, in that order.
        assertEquals(listOf(1, 2, 3), tags.map { it.type })
        assertEquals(controller.get(), app.getTopActivity())
        controller.destroy()
        EventBus.getDefault().unregister(this)
        // The destroy tag arrived while still registered, so the last collected tag is expected to
        // be type 6 even after unregistering.
        assertEquals(6, tags.last().type)
        assertTrue(app.activities.isEmpty())
    }

    @Test
    fun firstLaunchAsksForAgreementAndDeclineFinishes() {
        // Each Robolectric test starts with empty preferences, so no agreement is stored and the
        // dialog must appear.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<android.view.View>(R.id.negativeLl).performClick()
        assertTrue(activity.isFinishing)
        assertFalse(prefs().getBoolean("SP_KEY_AGREE_PROTOCOL", false))

        // Declining stored nothing, so a second launch shows the dialog again; accepting it is
        // what writes the flag.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.positiveLl).performClick()
        assertTrue(prefs().getBoolean("SP_KEY_AGREE_PROTOCOL", false))
    }

    @Test
    fun loggedInLaunchGoesStraightToHome() {
        // login() stores the agreement as true by default, so no dialog stands between
        // MainActivity and the home screen.
        TestSupport.useLocalHost()
        TestSupport.login("start-token")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(HomePageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    private fun prefs() = AppContext.app.getSharedPreferences("SP_NAME_USER_INFO", Context.MODE_PRIVATE)
}
