/*
 * Runs the chat page inside HomePageActivity under Robolectric against the replacement server,
 * reaching its messages, adapter and views directly through the ChatFragment instance. open logs a
 * user in, brings the shared socket connection up and announces the user on it, then builds the
 * activity. It also wraps the page's dialogue listener so the uptime of each push is kept in
 * played, and waits until the fragment has a view and its history read has reached the main
 * thread. Tests move time with TestSupport.advance, because dialogues appear item by item after
 * delays, then check rows, the stored history, preferences, dialogs and calendar inserts. close
 * resets the test-account flag and ends the activity's lifecycle.
 */
package com.bravevo.withme.module.chat

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bigkoo.pickerview.view.TimePickerView
import com.bravevo.withme.AppContext
import com.bravevo.withme.HomePageActivity
import com.bravevo.withme.R
import com.bravevo.withme.TestSupport
import com.bravevo.withme.UserSession
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.model.ChatRepository
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.model.database.IdGenerator
import com.bravevo.withme.model.response.QueryConfigButton
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.module.setting.SettingActivity
import com.bravevo.withme.ui.ConfirmDialog
import com.bravevo.withme.util.image.ImageSize
import com.ixrivex.IdolConnectProxy
import com.ixrivex.netty.client.sdk.container.RemoteContainer
import com.ixrivex.netty.client.sdk.support.BaseIdolNettySendFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    /**
     * Read to check what the server stored under each token.
     */
    private val server = TestSupport.server()
    /**
     * The title shown while a dialogue is still playing out; tests wait for it, then for the name
     * to return.
     */
    private val typing = "对方正在输入中..."
    /**
     * Kept so that close can end the activity's life; it is null when a test has already destroyed
     * the activity.
     */
    private var home: ActivityController<HomePageActivity>? = null
    private lateinit var chat: ChatFragment
    /** The clock when the last pushed dialogue reached the page. */
    private var played = 0L

    @After
    fun close() {
        // testAccount is a global flag, so it is reset here to keep it from reaching the next
        // test.
        UserSession.testAccount = false
        home?.pause()?.stop()?.destroy()
    }

    /** Signs [token] in on the app's one socket connection and opens the home page (chat first). */
    private fun open(token: String, firstUse: Boolean = false): HomePageActivity {
        TestSupport.login(token)
        UserSession.setFirstUse(firstUse)
        IdolConnectProxy.connect()
        TestSupport.waitFor { RemoteContainer.getInstance().remoteSocket?.isActive == true }
        // The connection may have been opened for an earlier test's user: this user says ACTIVE.
        BaseIdolNettySendFactory.getInstance().active()
        TestSupport.waitFor { server.isConnected(token) }
        // create alone builds the page, so IdolConnectProxy.listener already holds the page's
        // listener on the next line.
        val controller = Robolectric.buildActivity(HomePageActivity::class.java).create().also { home = it }
        val page = IdolConnectProxy.listener!!
        IdolConnectProxy.setMessageListener(object : IdolConnectProxy.ReceiveMessageListener {
            override fun receiveDialogMessage(queryConfigData: QueryConfigData) {
                // Uses the uptime clock that the Robolectric scheduler advances, so later waits
                // can be measured from the moment a dialogue arrived.
                played = SystemClock.uptimeMillis()
                page.receiveDialogMessage(queryConfigData)
            }
        })
        // The rest of the lifecycle runs only after the wrapper is installed, so every push passes
        // through it and sets played.
        controller.start().postCreate(null).resume().visible()
        TestSupport.waitFor {
            (controller.get().supportFragmentManager.fragments.firstOrNull { it is ChatFragment } as ChatFragment?)
                ?.takeIf { it.view != null }?.also { chat = it } != null
        }
        // The history read (io thread) has been handed to the main thread once a later task ran.
        var read = false
        AppContext.ioThreadLazy.value.execute { read = true }
        TestSupport.waitFor { read }
        // idle runs the main-thread task posted by the history read, which fills chat.messages.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun title() = chat.requireView().findViewById<TextView>(R.id.titleTv).text.toString()

    /**
     * Row view types in list order; 1000 is the menu row's type, as the menu checks below use it.
     */
    private fun types() = chat.messages.map { it.viewType }

    private fun send(text: String) {
        chat.requireView().findViewById<EditText>(R.id.inputEt).setText(text)
        chat.requireView().findViewById<View>(R.id.sendTv).performClick()
    }

    /** The row at [position], scrolled into view and laid out. */
    private fun row(position: Int): View {
        val list = chat.requireView().findViewById<RecyclerView>(R.id.msgRv)
        // A RecyclerView binds only rows near the viewport, so the row is scrolled to and a 50 ms
        // advance lets layout run before the holder is looked up.
        list.scrollToPosition(position)
        TestSupport.advance(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** What the user's database holds, read back as the page reads its history. */
    private fun stored(): List<ChatMessage> {
        var list: List<ChatMessage>? = null
        // Uses the repository call the page itself makes on open, so the comparison covers what a
        // reopened page would show.
        ChatRepository.loadChatHistory(object : ResultCallback<List<ChatMessage>> {
            override fun onSuccess(result: List<ChatMessage>) { list = result }
            override fun onFailure(code: Int, msg: String) {}
        })
        // Polls because the read completes asynchronously.
        TestSupport.waitFor { list != null }
        return list!!
    }

    /**
     * Content key for comparing messages built in the test with messages read back, including each
     * button's click state and the menu's clicked features.
     */
    private fun ChatMessage.key() = listOf(msgId, type, fromUser, text, url,
        buttonList.map { listOf(it.id, it.buttonDetailName, it.action?.actionValue.orEmpty(), it.hasUserClicked) },
        newUserWelcomeFeatureList.map { it.featureId to it.hasClicked })

    @Test
    fun firstUsePlaysTheWelcomeThenTheMenuWhoseTapsWork() {
        UserSession.testAccount = true
        val activity = open("chat-welcome", firstUse = true)
        // The welcome scene asked for over HTTP arrives over the socket.
        TestSupport.waitFor { title() == typing }
        // The first item shows 1600..2559 ms after the dialogue arrived; drawn frames move the
        // clock too, so the wait is counted from its arrival.
        TestSupport.advance(played + 1590 - SystemClock.uptimeMillis())
        assertEquals(emptyList<Int>(), types())
        // 1590 + 1060 = 2650 ms after arrival, past the latest showing at 2559 ms, so exactly the
        // first item is visible.
        TestSupport.advance(1060)
        assertEquals(listOf(1), types())
        assertEquals("小星", title())
        // 15 s lets the rest of the welcome dialogue play out.
        TestSupport.advance(15000)
        TestSupport.waitFor { !UserSession.isFirstUse() }
        // Reads the preference file directly, to confirm the flag was persisted and not only held
        // in memory.
        val prefs = AppContext.app.getSharedPreferences("SP_NAME_USER_INFO", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("SP_KEY_FIRST_USE", true))
        // Five rows, with the menu row (type 1000) last.
        assertEquals(listOf(1, 3, 1, 7, 1000), types())
        assertEquals("嗨，小可爱！我是小星，以后就由我陪着你啦。",
            row(0).findViewById<TextView>(R.id.msgTv).text.toString())
        assertEquals(6, chat.messages[4].message.newUserWelcomeFeatureList.size)

        // Finds a card in the menu row by its title text.
        fun card(title: String) = row(4).findViewById<LinearLayout>(R.id.containerLl).children
            .first { it.findViewById<TextView>(R.id.titleTv)?.text == title }
        card("睡眠提醒功能").performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerView
        // Sets 23:30; the stored sleep time below is checked only as minutes of the day, 23 * 60 +
        // 30 = 1410.
        picker.timePicker.hour = 23
        picker.timePicker.minute = 30
        picker.confirmButton.performClick()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "设置成功" }
        // The server check is only that some remind time arrived; the exact time is checked
        // against the local preference.
        assertNotNull(server.remindTime("chat-welcome"))
        val sleep = Calendar.getInstance().apply { timeInMillis = prefs.getLong("SP_KEY_SLEEP_TIME", 0) }
        assertEquals(23 * 60 + 30, sleep.get(Calendar.HOUR_OF_DAY) * 60 + sleep.get(Calendar.MINUTE))

        card("意见反馈").performClick()
        // Item 1 of the view pager is the page the feedback card switches to.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.contentVp).currentItem)
        // Tapped cards are gone, and the flags are stored.
        assertEquals(8, row(4).findViewById<LinearLayout>(R.id.containerLl).childCount)
        val menu = stored().single { it.type == 1000 }
        // Feature ids 1 and 4 belong to the two cards tapped above.
        assertEquals(listOf(1, 4), menu.newUserWelcomeFeatureList.filter { it.hasClicked }.map { it.featureId })
    }

    @Test
    fun returningUserGetsTheStoredHistoryThenSendsAndSeesTheReply() {
        // Logged in without open, so the messages below are saved for this user before the page
        // reads its history.
        TestSupport.login("chat-history")
        val button = QueryConfigButton.ButtonDetail().apply {
            id = 5
            buttonDetailName = "专注一下"
            action?.actionValue = "action/tomato_clock"
            hasUserClicked = 0
        }
        // A button with no action is stored and read back with the others.
        val later = QueryConfigButton.ButtonDetail().apply { id = 6; buttonDetailName = "以后再说"; action = null }
        // Twenty-one messages: six of varied types, then fifteen of the user's own, enough that
        // the list must scroll to show the last.
        val history = listOf(
            ChatRepository.createIdolMessage("在呢"),
            ChatRepository.createImageMessage("file:///none.png"),
            ChatRepository.createCardMessage("喝水"),
            ChatRepository.buildButtonMessage(listOf(button, later)),
            ChatRepository.buildMenuMessage().apply {
                newUserWelcomeFeatureList[2].hasClicked = true
                // Saved after the flag change, so the stored copy carries it.
                ChatRepository.saveMessage(this)
            },
            ChatRepository.buildMenuMessage().apply {
                // Every card is tapped, which makes this the row the reuse check below hides.
                newUserWelcomeFeatureList.forEach { it.hasClicked = true }
                ChatRepository.saveMessage(this)
            }
        ) + (1..15).map { ChatRepository.createOwnMessage("第${it}条") }
        // The image's size is known from an earlier showing.
        ImageSize.cache.put(history[1].msgId, ImageSize(100, 100))
        val activity = open("chat-history")
        // The page shows the stored history in saved order, with the same buttons and flags.
        assertEquals(history.map { it.key() }, chat.messages.map { it.message.key() })
        // 400 ms covers the page's delayed scroll to the end.
        TestSupport.advance(400)
        val list = chat.requireView().findViewById<RecyclerView>(R.id.msgRv)
        // The last row is visible, so the page opened scrolled to the bottom.
        assertEquals(history.size - 1, (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        // The image row shows no loading view because its size is already cached.
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.loadingView).visibility)
        // A menu row hidden once all its cards were tapped shows the next menu's cards when reused.
        val menu = chat.messageAdapter.onCreateViewHolder(list, 1000)
        // Position 5 is the menu with every card tapped; position 4 is the menu with cards left.
        chat.messageAdapter.onBindViewHolder(menu, 5)
        assertEquals(View.GONE, menu.itemView.visibility)
        chat.messageAdapter.onBindViewHolder(menu, 4)
        assertEquals(View.VISIBLE, menu.itemView.visibility)

        chat.requireView().findViewById<View>(R.id.rightIv).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val sendTv = chat.requireView().findViewById<View>(R.id.sendTv)
        // Disabled while the input is empty.
        assertFalse(sendTv.isEnabled)
        send("晚安")
        assertFalse(sendTv.isEnabled)
        TestSupport.waitFor { chat.messages.size == history.size + 1 }
        val mine = chat.messages.last().message
        // The user's own messages carry the user's id as sender.
        assertEquals(listOf(UserSession.userId, "晚安"), listOf(mine.fromUser, mine.text))
        assertEquals("", chat.requireView().findViewById<EditText>(R.id.inputEt).text.toString())
        assertFalse(sendTv.isEnabled)

        TestSupport.waitFor { title() == typing }
        // 10 s lets the whole reply play out.
        TestSupport.advance(10000)
        assertEquals("小星", title())
        // Three reply rows follow the user's message.
        assertEquals(listOf(1, 1, 7), types().drop(history.size + 1))
        val reply = row(history.size + 1)
        assertEquals("夜深了，小可爱，今天辛苦啦。", reply.findViewById<TextView>(R.id.msgTv).text.toString())
        // The page's whole list, reply included, was saved in the same order.
        assertEquals(chat.messages.map { it.message.key() }, stored().map { it.key() })
        // A button of the reply routes its action.
        row(history.size + 3).findViewById<LinearLayout>(R.id.btnContainerLl).children
            .first { (it as? TextView)?.text == "设置入睡提醒" }.performClick()
        // This button's action opens the time picker.
        assertTrue(ShadowDialog.getLatestDialog() is TimePickerView)
    }

    @Test
    fun failedSendKeepsTheBubbleAndACalendarTaskWaitsForTheGrant() {
        val activity = open("chat-errors")
        val defaults = AppContext.app.getSharedPreferences("SP_NAME_DEFAULT", Context.MODE_PRIVATE)
        // Points the API host at an address where nothing listens; loadReleaseFlag then loads it.
        defaults.edit().putString("SP_KEY_API_HOST", "127.0.0.254").commit()
        AppConfig.loadReleaseFlag()
        try {
            send("在吗")
            // A failed send still leaves the user's bubble in the list.
            TestSupport.waitFor { chat.messages.size == 1 }
        } finally {
            TestSupport.useLocalHost()
        }
        assertEquals("在吗", chat.messages[0].message.text)
        assertEquals("", chat.requireView().findViewById<EditText>(R.id.inputEt).text.toString())

        // A reminder an hour ahead: no calendar permission yet, so the dialog asks first.
        send("一小时后提醒我喝水")
        TestSupport.waitFor { (ShadowDialog.getLatestDialog() as? ConfirmDialog)?.isShowing == true }
        val resolver = shadowOf(activity.contentResolver)
        // The device's calendar store has the app's calendar (id 3).
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getLong(columnIndex: Int) = 3L
            override fun close() {}
        })
        fun events() = resolver.insertStatements.filter { it.uri == CalendarContract.Events.CONTENT_URI }
        // Nothing is written to the calendar before the grant.
        assertTrue(events().isEmpty())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveLl).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(10088, request.requestCode)
        // Granting in the shadow application and then delivering the result stands in for the
        // user's tap on allow.
        shadowOf(AppContext.app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(10088, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Exactly one event, in calendar 3 from the cursor, titled with the message text.
        val event = events().single().contentValues
        assertEquals(listOf(3L, "一小时后提醒我喝水"),
            listOf(event.getAsLong(CalendarContract.Events.CALENDAR_ID), event.getAsString(CalendarContract.Events.TITLE)))
        val start = event.getAsLong(CalendarContract.Events.DTSTART) - System.currentTimeMillis()
        // One hour ahead, less any time already spent, accepted anywhere from 50 to 60 minutes.
        assertTrue(start in 50 * 60_000L..60 * 60_000L)
    }

    @Test
    fun leavingThePageBeforeItsDelayedScrollAndTheReplyDoesNotCrash() {
        open("chat-leave")
        send("晚安")
        // Destroys the page while the delayed scroll and the HTTP reply are both still pending.
        home!!.pause().stop().destroy()
        // Cleared so that close does not try to tear down an activity that is already destroyed.
        home = null
        // Lets the delayed scroll run after the page is gone.
        TestSupport.advance(400)
        // Passing this wait without a crash is the check; only the message that was sent is
        // counted.
        TestSupport.waitFor { chat.messages.size == 1 }
    }

    @Test
    fun messageIdsNeverRepeatAcrossSeconds() {
        // 140 is more than the 64 values that six counter bits hold, so the ids cannot all share
        // one second's counter.
        val ids = List(140) { IdGenerator.nextId() }
        assertEquals(ids.size, ids.toSet().size)
        // The seconds since the offset, shifted past 6 counter bits, need more than an Int.
        assertTrue(System.currentTimeMillis() / 1000 - 1546272000 - (ids.last() shr 6) in 0..2)
    }
}
