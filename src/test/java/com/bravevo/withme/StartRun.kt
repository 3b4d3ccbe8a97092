/*
 * Runnable walk-through that asserts nothing and only prints what each screen shows. It plays
 * three channel calls in order: the token, then the character, then GOTO_MAIN, whose started
 * intent is used to build the home page. The sent message's reply comes from a server on
 * background threads, so the last part runs real time and the looper together.
 */
package com.bravevo.withme

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): boots WithmeApplication from the manifest in Robolectric, opens MainActivity,
 * agrees, plays the Dart side's SAVE_TOKEN / SAVE_IDOL / GOTO_MAIN through the Flutter stand-in and
 * shows HomePageActivity talking to the replacement server, printing what each screen shows.
 * Run with `mvn -q test -Dtest=StartRun`; it uses a server already running on this machine, or
 * starts one in-process.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    private val channel = "com.bravevo.withme.bridge.fluttersupport.plugin/AppFeaturePlugin"

    @Test
    fun start() {
        TestSupport.useLocalHost()
        try {
            // Starting fails when a server already holds the port, and the run then talks to that
            // one.
            StubServer.start(AppConfig.isRelease())
        } catch (e: Exception) {
            println("server: using the one already running (${e.message})")
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The agreement dialog is the newest dialog right after MainActivity's setup, and it is
        // read through its window's view tree.
        show("MainActivity, agreement dialog", ShadowDialog.getLatestDialog().window!!.decorView)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveLl).performClick()

        // The messenger belongs to the engine MainActivity created, which is where its plugin
        // channel is registered.
        val messenger = main.flutterEngine.dartExecutor.binaryMessenger
        for ((method, args) in listOf(
            "SAVE_TOKEN" to mapOf("token" to "start-run-user"),
            "SAVE_IDOL" to mapOf("id" to "1", "nickname" to "小星", "callHe" to "小星", "callMe" to "小可爱"),
            "GOTO_MAIN" to null
        )) {
            // Each call's looper work is run before printing, so a reply that is still pending
            // shows as no reply.
            val reply = messenger.invokeMethod(channel, method, args)
            TestSupport.advance(0)
            println("Dart -> $method: ${reply.kind ?: "no reply"}")
        }
        // GOTO_MAIN is expected to start the next screen and finish MainActivity; the printed line
        // shows both.
        val intent = shadowOf(main).nextStartedActivity
        println("MainActivity finished: ${main.isFinishing}; started ${intent.component?.shortClassName}")

        val home = Robolectric.buildActivity(HomePageActivity::class.java, intent).setup().get()
        TestSupport.advance(1000)
        show("HomePageActivity", home.window.decorView)
        home.findViewById<EditText>(R.id.inputEt).setText("晚安")
        home.findViewById<View>(R.id.sendTv).performClick()
        println("sent: 晚安")
        // Twelve rounds of 500 ms real sleep plus 500 ms of looper time, about six seconds each
        // way, give the socket reply time to arrive and be shown.
        repeat(12) {
            Thread.sleep(500)
            TestSupport.advance(500)
        }
        show("HomePageActivity after the reply", home.window.decorView)
    }

    private fun show(screen: String, root: View) {
        println("== $screen")
        fun walk(view: View) {
            // An invisible view is skipped together with all its children, so only what a user
            // could see is printed.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
    }
}
