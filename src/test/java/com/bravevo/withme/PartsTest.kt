/*
 * Robolectric tests of single screens and helpers, each driven through real views, routes and the
 * main looper clock. The pomodoro and clock tests use TestSupport.advance to move time and read
 * the countdown text and arc. Route tests call ActionRouter and then look for the started activity
 * or the dialog shown. Settings, sleep-time and scene tests need the local server and a signed-in
 * session, which home() and TestSupport set up. The private helpers at the end flatten view trees,
 * read visibilities and texts, search OkHttp log lines and write blank PNG files.
 */
package com.bravevo.withme

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.bigkoo.pickerview.view.TimePickerView
import com.bravevo.withme.common.ActionRouter
import com.bravevo.withme.common.WebViewActivity
import com.bravevo.withme.common.WebViewHelper
import com.bravevo.withme.module.common.BigPhotoActivity
import com.bravevo.withme.module.setting.SettingActivity
import com.bravevo.withme.module.teach.TeachFragment
import com.bravevo.withme.module.tomatoclock.TomatoClockActivity
import com.bravevo.withme.module.tomatoclock.TomatoClockFragment
import com.bravevo.withme.service.SleepHelpService
import com.bravevo.withme.ui.CheckableImageView
import com.bravevo.withme.ui.ConfirmDialog
import com.bravevo.withme.ui.MessageStatusView
import com.bravevo.withme.ui.ProgressView
import com.github.ybq.android.spinkit.SpinKitView
import com.ui.extensions.loadImage
import com.ui.extensions.loadRoundImage
import com.ui.extensions.lookBigImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import java.util.Calendar
import javax.imageio.ImageIO

/**
 * Each test builds its own activities, so no screen carries over between tests; server-backed
 * tests start the local server through TestSupport first.
 */
@RunWith(RobolectricTestRunner::class)
class PartsTest {

    /**
     * The wheel lists 5 to 50 minutes in steps of 5. Picking value 1 means 10 minutes, since one
     * second after start the label reads 09:59 and 61 seconds after start it reads 08:59.
     * Cancelling swaps the layouts back and empties the arc, and starting again shows 10:00, so
     * the pick survives the cancel.
     */
    @Test
    fun pomodoroPageCountsDownAndCancelKeepsThePick() {
        val home = home("parts-pomodoro")
        val page = home.supportFragmentManager.fragments.filterIsInstance<TomatoClockFragment>().single().requireView()
        val wheel = page.findViewById<NumberPicker>(R.id.timeView)
        assertEquals((1..10).map { "${it * 5}" }, wheel.displayedValues.toList())
        // Goes through the wheel's own value-change path, so the page's listener sees the pick as
        // if the user scrolled.
        pick(wheel, 1)
        val left = page.findViewById<TextView>(R.id.leftTimeTv)
        val arc = page.findViewById<ProgressView>(R.id.progressView)
        page.findViewById<View>(R.id.startTaskBtn).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), visibility(page, R.id.editTaskLayout, R.id.taskLayout))
        TestSupport.advance(1000)
        assertEquals("09:59", left.text.toString())
        val early = arc.progress
        TestSupport.advance(60_000)
        assertEquals("08:59", left.text.toString())
        assertTrue(arc.progress > early)
        page.findViewById<View>(R.id.cancelTv).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), visibility(page, R.id.editTaskLayout, R.id.taskLayout))
        // The arc is back at zero after cancel, while the picked minutes stay.
        assertEquals(0f, arc.progress)
        page.findViewById<View>(R.id.startTaskBtn).performClick()
        TestSupport.advance(0)
        assertEquals("10:00", left.text.toString())
    }

    /**
     * A delayed route started from the application context fires only when the full delay has
     * passed: nothing has started at 1999 ms and the intent appears at 2000 ms. It carries
     * FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs.
     */
    @Test
    fun tomatoClockRoutesOpenTheClockAfterTheirDelay() {
        val app = RuntimeEnvironment.getApplication()
        ActionRouter.route("action/tomato_clock", app, 2000)
        TestSupport.advance(1999)
        assertNull(shadowOf(app).nextStartedActivity)
        TestSupport.advance(1)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val host = activity()
        ActionRouter.route("action/open/tomato_clock", host)
        TestSupport.advance(0)
        assertEquals(TomatoClockActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)

        // Builds the clock from the routed intent itself, so the intent's contents are what the
        // screen receives.
        val clock = Robolectric.buildActivity(TomatoClockActivity::class.java, intent).setup().get()
        assertEquals("番茄时钟", clock.findViewById<TextView>(R.id.titleTv).text.toString())
        assertEquals("50", clock.findViewById<NumberPicker>(R.id.timeView).displayedValues.last())
        clock.findViewById<View>(R.id.startTaskBtn).performClick()
        TestSupport.advance(0)
        // Without a pick, the wheel's first entry of 5 minutes applies; after 300,000 ms, which is
        // those 5 minutes, the label reads 00:00 and the arc is a full 360 degrees.
        assertEquals("05:00", clock.findViewById<TextView>(R.id.leftTimeTv).text.toString())
        TestSupport.advance(300_000)
        assertEquals("00:00", clock.findViewById<TextView>(R.id.leftTimeTv).text.toString())
        assertEquals(360f, clock.findViewById<ProgressView>(R.id.progressView).progress)
    }

    /**
     * The message tab starts selected; tapping the address book row moves the pager to page 2 and
     * moves the selection, and the feedback route, called without a context, moves the pager to
     * page 1.
     */
    @Test
    fun homeTabsSelectPagesAndFeedbackRouteSwitchesToFeedback() {
        val home = home("parts-tabs")
        val pager = home.findViewById<ViewPager>(R.id.contentVp)
        assertTrue(home.findViewById<View>(R.id.msgIv).isSelected)
        home.findViewById<View>(R.id.addressBookRl).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(false, true), listOf(R.id.msgIv, R.id.addressBookIv).map { home.findViewById<View>(it).isSelected })
        ActionRouter.route("action/open/feedback")
        assertEquals(1, pager.currentItem)
    }

    /**
     * The agreement dialog cannot be dismissed with back. Its two links are clicked in text order
     * and each started intent carries an asset URL in WEB_URL. Opening user_protocol.html from
     * assets checks that the page really exists.
     */
    @Test
    fun agreementLinksOpenTheAssetPagesAndBackIsIgnored() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.negativeLl).visibility)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        val message = dialog.getMessageView()
        val text = message.text as Spanned
        // Spans come back in no set order, so sorting by start position pairs each link with its
        // place in the message.
        val intents = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }.map {
            it.onClick(message)
            shadowOf(main).nextStartedActivity
        }
        assertEquals(listOf("file:///android_asset/private_protocol.html", "file:///android_asset/user_protocol.html"),
            intents.map { it.getStringExtra("WEB_URL") })
        main.assets.open("user_protocol.html").close()

        val web = Robolectric.buildActivity(WebViewActivity::class.java, intents[1]).setup().get()
        // The WebView is looked up only after 500 ms of looper time, which the test expects to be
        // enough for it to be added.
        TestSupport.advance(500)
        val webView = webView(web)
        assertEquals("file:///android_asset/user_protocol.html", shadowOf(webView).lastLoadedUrl)
        // A page opened from the agreement keeps its fixed title, so the title the page reports is
        // ignored.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "页面自己的标题")
        assertEquals("用户协议", web.findViewById<TextView>(R.id.titleTv).text.toString())
    }

    /**
     * Opened with useDynamicTitle, the page shows the title the WebView reports. The progress bar
     * stays visible at 40 and hides at 100. A load error followed by page finish swaps the web
     * view for the error layout, reload asks for the failed URL again, and a clean finish swaps
     * back. Back with history goes back in the page instead of finishing the activity.
     */
    @Test
    fun webPageShowsProgressDynamicTitleErrorReloadAndGoesBack() {
        val host = activity()
        WebViewHelper.openWebView(host, "https://page.invalid/a", useDynamicTitle = true)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        TestSupport.advance(500)
        val webView = webView(web)
        // A secure page loads no plain-HTTP parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val shadow = shadowOf(webView)
        assertEquals("https://page.invalid/a", shadow.lastLoadedUrl)
        val bar = web.findViewById<ProgressBar>(R.id.progressWp)
        shadow.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(listOf(40, View.VISIBLE), listOf(bar.progress, bar.visibility))
        shadow.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, bar.visibility)
        shadow.webChromeClient.onReceivedTitle(webView, "页面标题")
        assertEquals("页面标题", web.findViewById<TextView>(R.id.titleTv).text.toString())

        // The error is reported before onPageFinished, and the layouts are read 500 ms after the
        // finish.
        shadow.webViewClient.onReceivedError(webView, -2, "net::ERR", "https://page.invalid/b")
        shadow.webViewClient.onPageFinished(webView, "https://page.invalid/b")
        TestSupport.advance(500)
        assertEquals(listOf(View.GONE, View.VISIBLE), visibility(web.window.decorView, R.id.webViewFl, R.id.webErrorLl))
        web.findViewById<View>(R.id.reLoadingBtn).performClick()
        assertEquals("https://page.invalid/b", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(webView, "https://page.invalid/b")
        TestSupport.advance(500)
        assertEquals(listOf(View.VISIBLE, View.GONE), visibility(web.window.decorView, R.id.webViewFl, R.id.webErrorLl))

        // Two history entries let the back key step back once within the page.
        shadow.pushEntryToHistory("https://page.invalid/a")
        shadow.pushEntryToHistory("https://page.invalid/b")
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(web.isFinishing)
    }

    /**
     * The settings list shows the profile rows and the default head image. With an empty token,
     * logout fails with a 401 toast and the screen stays open. With the token back, logout
     * finishes the screen, starts MainActivity in a cleared task, empties the token and removes
     * the stored login token.
     */
    @Test
    fun settingsShowTheProfileAndLogoutReturnsToStart() {
        TestSupport.server()
        TestSupport.login("parts-setting")
        UserSession.nickname = "阿青"
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val rows = setting.findViewById<ViewGroup>(R.id.settingContainerLl)
        assertTrue(texts(rows).containsAll(listOf("个人信息", "阿青", "退出登录")))
        val head = views(rows).filterIsInstance<ImageView>().first()
        assertEquals(R.drawable.ic_default_head, shadowOf(head.drawable).createdFromResId)

        // The row label itself may not take clicks, so this walks up the parents from the label to
        // the first view that has a click listener.
        val logout = generateSequence(views(rows).first { it is TextView && it.text == "退出登录" }) { it.parent as? View }
            .first { it.hasOnClickListeners() }
        UserSession.token = ""
        logout.performClick()
        // Logout goes out over HTTP on a background thread, so the toast is polled for instead of
        // read straight away.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "退出登录失败（401）" }
        assertFalse(setting.isFinishing)
        UserSession.token = "parts-setting"
        logout.performClick()
        TestSupport.waitFor { setting.isFinishing }
        val intent = shadowOf(setting).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Both flags and nothing else: the new task replaces the old back stack, so no screen from
        // the signed-in session is left.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertEquals(listOf("", false), listOf(UserSession.token, prefs().contains("SP_KEY_LOGIN_TOKEN")))
    }

    @Test
    fun showDialogRouteShowsTheDecodedTextInOneButtonAfterItsDelay() {
        val host = activity()
        // An empty content parameter shows no dialog at all.
        ActionRouter.route("action/show/dialog?content=", host)
        assertNull(ShadowDialog.getLatestDialog())
        val tip = "输入要做的事情+时间就可以了。\n例如：明天上午十点半提醒我去开会"
        // The tip is URL-encoded into the query. The test expects the dialog to show it decoded,
        // with line break intact, only after the 1000 ms delay, and with a single button.
        ActionRouter.route("action/show/dialog?content=" + URLEncoder.encode(tip), host, 1000)
        assertNull(ShadowDialog.getLatestDialog())
        TestSupport.advance(1000)
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertEquals(tip, dialog.getMessageView().text.toString())
        assertEquals("知道了", dialog.findViewById<TextView>(R.id.positiveTv).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.negativeLl).visibility)
        dialog.findViewById<View>(R.id.positiveLl).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * Confirming 22:30 in the time picker sends a remind time to the server and stores the sleep
     * time in preferences as epoch milliseconds, read back here as hour 22 and minute 30. The two
     * switch routes pass their ids on to the server, which is confirmed through OkHttp's 200 log
     * lines.
     */
    @Test
    fun sleepTimeAndSceneRoutesReachTheServer() {
        val server = TestSupport.server()
        TestSupport.login("parts-routes")
        ActionRouter.route("action/sleep/time", activity())
        val picker = ShadowDialog.getLatestDialog() as TimePickerView
        picker.timePicker.hour = 22
        picker.timePicker.minute = 30
        picker.confirmButton.performClick()
        // The server answer arrives on a background thread, so the looper is run until the server
        // holds a remind time for this token.
        TestSupport.waitFor { server.remindTime("parts-routes") != null }
        val sleep = Calendar.getInstance().apply { timeInMillis = prefs().getLong("SP_KEY_SLEEP_TIME", 0) }
        assertEquals(listOf(22, 30), listOf(sleep.get(Calendar.HOUR_OF_DAY), sleep.get(Calendar.MINUTE)))

        ActionRouter.route("action/switch/environment?environmentId=2")
        ActionRouter.route("action/switch/environmentDetail?environmentDetailId=202")
        TestSupport.waitFor { answered("receiveSceneId?sceneId=2") && answered("receiveSceneDetailId?sceneDetailId=202") }
    }

    /**
     * An empty URL loads the cover placeholder, and a null URL on the round loader loads the
     * default head. Oversized images come back at the given target sizes. The 1200x100 image
     * scaled by a quarter to width 300 is 300x25. The 100x1200 image at half width would be
     * 50x600, and it comes back as 50x100, the view's height.
     */
    @Test
    fun imagesUsePlaceholdersCutLongAndWideImagesAndOpenBig() {
        val host = activity()
        val empty = ImageView(host).apply { loadImage("") }
        assertEquals(R.drawable.ic_post_default_cover, shadowOf(empty.drawable).createdFromResId)
        val head = ImageView(host).apply { loadRoundImage(null) }
        assertEquals(R.drawable.ic_default_head_man, shadowOf(head.drawable).createdFromResId)
        val long = ImageView(host).apply { loadImage(png(100, 1200), width = 50, height = 100, imgWidth = 100, imgHeight = 1200) }
        val wide = ImageView(host).apply { loadImage(png(1200, 100), width = 300, height = 100, imgWidth = 1200, imgHeight = 100) }
        // Decoding runs off the main thread, so the looper is run until both views hold bitmaps.
        TestSupport.waitFor { long.drawable is BitmapDrawable && wide.drawable is BitmapDrawable }
        assertEquals(listOf(50, 100, 300, 25), listOf(long, wide).flatMap {
            (it.drawable as BitmapDrawable).bitmap.let { b -> listOf(b.width, b.height) }
        })
        // A view given another image while its long image still loads keeps the other image.
        val plain = png(30, 40)
        val shown = ImageView(host).apply { loadImage(plain, width = 30, height = 40) }
        TestSupport.waitFor { shown.drawable is BitmapDrawable }
        val reused = ImageView(host).apply {
            loadImage(png(100, 1200), width = 50, height = 100, imgWidth = 100, imgHeight = 1200)
            loadImage(plain, width = 30, height = 40)
        }
        // About 500 ms of real time in 20 ms steps lets the abandoned long-image load finish in
        // the background, with the looper run each time, before checking that the later 30x40
        // image is the one shown.
        repeat(25) { Thread.sleep(20); TestSupport.advance(0) }
        assertEquals(listOf(30, 40), (reused.drawable as BitmapDrawable).bitmap.let { listOf(it.width, it.height) })

        // An empty URL still opens the big photo page, which shows the same placeholder; tapping
        // the photo closes the page.
        empty.lookBigImage("")
        val big = Robolectric.buildActivity(BigPhotoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val photo = big.findViewById<ImageView>(R.id.photoIv)
        assertEquals(R.drawable.ic_post_default_cover, shadowOf(photo.drawable).createdFromResId)
        photo.performClick()
        assertTrue(big.isFinishing)
    }

    /**
     * The status view holds a spinner while loading, one image on failure and no child on success.
     * The checkable image switches its drawable state when toggled, and a click alone leaves the
     * checked state as it was, since one toggle after the click unchecks it. The rest checks the
     * arc resume, the teach page title, and the accessibility service declaration and lookup.
     */
    @Test
    fun smallerViewsTeachPageAndSleepHelpService() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val status = MessageStatusView(host)
        status.setStatus(MessageStatusView.LOADING)
        assertTrue(status.getChildAt(0) is SpinKitView)
        status.setStatus(MessageStatusView.FAILED)
        assertTrue(status.childCount == 1 && status.getChildAt(0) is ImageView)
        status.setStatus(MessageStatusView.SUCCESS)
        assertEquals(0, status.childCount)
        val check = CheckableImageView(host)
        check.setImageDrawable(StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), ColorDrawable(Color.RED))
            addState(intArrayOf(), ColorDrawable(Color.GRAY))
        })
        host.addContentView(check, ViewGroup.LayoutParams(10, 10))
        check.toggle()
        TestSupport.advance(0)
        assertTrue(check.isChecked)
        // The checked state selects the red entry of the state list; the empty state set is the
        // fallback for unchecked.
        assertEquals(Color.RED, (check.drawable.current as ColorDrawable).color)
        check.performClick()
        check.toggle()
        assertFalse(check.isChecked)
        // A countdown resumed with time already spent starts its arc there.
        val arc = ProgressView(host)
        arc.startProgress(10_000, elapsed = 5_000)
        TestSupport.advance(0)
        // Half of a 10,000 ms countdown is 5,000 / 10,000 × 360 = 180 degrees; the range allows a
        // little progress past that.
        assertTrue(arc.progress in 180f..190f)

        host.supportFragmentManager.beginTransaction().add(android.R.id.content, TeachFragment()).commitNow()
        assertTrue("新手教学" in texts(host.window.decorView))

        val service = ComponentName(host, SleepHelpService::class.java)
        val info = host.packageManager.getServiceInfo(service, PackageManager.GET_META_DATA)
        // The manifest must guard the service with the accessibility bind permission.
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission)
        assertFalse(WebViewHelper.isAccessibilityServiceEnabled(host))
        // The service's flattened name is placed second in the colon-separated list, so the lookup
        // must check every entry and not only the first.
        Settings.Secure.putString(host.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Helper:" + service.flattenToString())
        assertTrue(WebViewHelper.isAccessibilityServiceEnabled(host))
    }

    /**
     * Needs the server and a session before the home page is built; advance(0) then runs the tasks
     * posted during creation.
     */
    private fun home(token: String): HomePageActivity {
        TestSupport.server()
        TestSupport.login(token)
        return Robolectric.buildActivity(HomePageActivity::class.java).setup().get().also { TestSupport.advance(0) }
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun prefs() = AppContext.app.getSharedPreferences("SP_NAME_USER_INFO", Context.MODE_PRIVATE)

    /** What the user's scroll does: sets the value and tells the listener. */
    private fun pick(wheel: NumberPicker, index: Int) {
        // NumberPicker's private setValueInternal with notify set to true changes the value and
        // calls the value-change listener, which setValue() would not do.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(wheel, index, true)
    }

    /**
     * The page adds its WebView as the first child of webViewFl.
     */
    private fun webView(web: Activity) = web.findViewById<FrameLayout>(R.id.webViewFl).getChildAt(0) as WebView

    private fun visibility(root: View, vararg ids: Int) = ids.map { root.findViewById<View>(it).visibility }

    /**
     * Lists a view and then each child subtree in order, depth first; a plain View gives a list of
     * one.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Needs OkHttp to log under the tag okhttp; a match is any response line starting with 200
     * whose text contains the path.
     */
    private fun answered(path: String) =
        ShadowLog.getLogsForTag("okhttp").any { it.msg.startsWith("<-- 200") && path in it.msg }

    /**
     * Writes an all-black RGB PNG of the given size to a temp file removed when the JVM exits,
     * giving image loaders a real local file.
     */
    private fun png(width: Int, height: Int) = File.createTempFile("parts", ".png").also {
        it.deleteOnExit()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }
}
