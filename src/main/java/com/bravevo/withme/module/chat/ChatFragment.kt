/*
 * Runs the chat screen with the character named by UserSession.idol: a RecyclerView over the
 * shared messages list, an input box and a send button. On first use it queries a welcome
 * configuration. Otherwise it loads the saved history. playDialogue plays scripted replies from
 * QueryConfigData by posting each message to the main thread at a growing delay, switching the
 * title between a typing indicator and the nickname. It can also queue future tasks for the system
 * calendar through pendingSchedules and scheduleCalendarTasks. Messages added while msgRv is gone
 * set needsRefresh, and setUserVisibleHint handles that flag when the page is shown again.
 */
package com.bravevo.withme.module.chat

import android.Manifest
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bravevo.withme.HomePageActivity
import com.bravevo.withme.R
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.BaseFragment
import com.bravevo.withme.common.ActionRouter
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.model.ChatRepository
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.model.response.QueryConfigResponse
import com.bravevo.withme.model.response.SendMessageResponse
import com.bravevo.withme.module.chat.adapter.ChatMessageAdapter
import com.bravevo.withme.module.chat.adapter.ChatMessageWrapper
import com.bravevo.withme.module.setting.SettingActivity
import com.bravevo.withme.ui.ConfirmDialog
import com.bravevo.withme.util.CalendarHelper
import com.bravevo.withme.util.Logger

import kotlin.random.Random

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

import kotlinx.android.synthetic.main.fragment_chat.*

//聊天界面
class ChatFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_chat
    }

    // Sets the title, attaches the adapter, registers keyboard handling on the host activity, then
    // starts either the welcome query or the history load.
    override fun initViews() {
        super.initViews()
        titleTv.text = UserSession.idol.idolNickname
        rightIv.setImageResource(R.drawable.setting)
        // This placeholder listener is replaced by the settings launcher at the end of this
        // method.
        rightIv.setOnClickListener(NoOpClickListener)

        // The adapter gets the messages list before it is attached, and every later change to
        // messages in this class is followed by a notify call.
        messageAdapter.items = messages
        msgRv.adapter = messageAdapter
        msgRv.layoutManager = LinearLayoutManager(context)
        messageAdapter.notifyDataSetChanged()

        //保存引用 + 注册键盘监听
        val activity = activity as? HomePageActivity
        // The keyboard listener is registered only when the host is HomePageActivity; any other
        // host gets no spacer resizing.
        if (activity != null) {
            activity.setInputEditText(activity.inputEt)
            activity.setKeyboardListener(object : HomePageActivity.KeyboardStatusListener {
                override fun onKeyboardHeightChanged(height: Int) {
                    // The spacer takes the keyboard height minus 50dp plus the 16dp margin. For
                    // example, at density 2 an 800px keyboard gives 800 - 100 + 32 = 732px.
                    activity.bottomView?.layoutParams?.height = height - activity.dip(50) + activity.dip(16)
                    activity.inputContainer.requestLayout()
                    // Keeps the newest message in view once the spacer has grown.
                    activity.msgRv.scrollToPosition(messages.size - 1)
                }

                override fun onKeyboardHidden() {
                    // Collapses the spacer back to the same 16dp margin that the visible-keyboard
                    // case adds.
                    activity.bottomView?.layoutParams?.height = activity.dip(16)
                    activity.inputContainer.requestLayout()
                }
            })
        }

        // The first-use branch skips the history load, and pendingWelcome makes the next
        // playDialogue call append the welcome menu.
        if (UserSession.isFirstUse()) {
            pendingWelcome = true
            // The Runnable is built and run at once, so the query starts synchronously inside
            // initViews.
            Runnable {
                // The module name is the host activity's simple class name, or an empty string
                // when the fragment is detached.
                val module = this@ChatFragment.activity?.javaClass?.simpleName ?: ""
                ChatRepository.queryConfiguration(
                    "NEW_USER_WELCOME_SCENE",
                    module,
                    object : ResultCallback<QueryConfigResponse> {
                        override fun onSuccess(data: QueryConfigResponse) {
                            // The first-use flags are cleared only when the response reports
                            // success, so a failed or unsuccessful query leaves first use set for
                            // the next start.
                            if (data.isSuccess) {
                                UserSession.setFirstUse(false)
                                if (UserSession.testAccount) {
                                    Logger.log("测试账号登录，无论是否显示过信用欢迎，都会显示一次")
                                    UserSession.setTestAccountFirstUse(false)
                                }
                            }
                        }

                        override fun onFailure(code: Int, content: String) {
                        }
                    }
                )
            }.run()
        } else {
            // On success the loaded history replaces the whole list rather than being merged with
            // it.
            ChatRepository.loadChatHistory(object : ResultCallback<List<ChatMessage>> {
                override fun onSuccess(data: List<ChatMessage>) {
                    messages.clear()
                    // Each ChatMessage is wrapped, and its type is copied into viewType so the
                    // adapter can pick a row layout.
                    messages.addAll(data.map {
                        ChatMessageWrapper().apply {
                            message = it
                            viewType = it.type
                        }
                    })
                    // After a full refresh, scrolling to the last item is posted 300ms later on
                    // the main thread.
                    messageAdapter.notifyDataSetChanged()

                    //延迟滚动到底部
                    MainThreadDispatcher.postDelayed({
                        // The view may be gone by then.
                        msgRv?.scrollToPosition(messages.size - 1)
                    }, 300)
                }

                override fun onFailure(code: Int, content: String) {
                }
            })
        }

        rightIv.setOnClickListener {
            this@ChatFragment.activity?.startActivity<SettingActivity>()
        }

    }

    // Runs when the page's visibility changes in its container. Only the becoming-visible case
    // does anything.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Several inserts may have gone unnotified while the view was gone, so a full refresh
            // is used rather than single-item notifies.
            if (needsRefresh) {
                needsRefresh = false
                messageAdapter.notifyDataSetChanged()
                if (msgRv != null) {
                    msgRv.smoothScrollToPosition(messages.size - 1)
                }
            }
            if (inputEt != null) {
                // Picks a random index from 0 to 2. The guard falls back to index 0 if the hint
                // list holds fewer entries than that.
                val hintIndex = Random.nextInt(3)
                val hint = hintTexts[if (hintIndex >= hintTexts.size) 0 else hintIndex]
                inputEt.hint = hint
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // Set only on first use. playDialogue clears it after it queues the welcome menu, so the menu
    // is added at most once.
    private var pendingWelcome: Boolean = false

    // Set by delayed posts that find msgRv gone, and cleared by setUserVisibleHint after it
    // refreshes the list.
    private var needsRefresh = false

    private val hintTexts = listOf<String>(
        "有什么事情需要我提醒吗？",
        "想要什么电影，电视剧的资源？",
        "随时找我聊天，我看到就会回！"
    )

    override fun initData() {
        super.initData()
        // A configuration item tapped in the adapter plays its dialogue. The returned total delay
        // is ignored here.
        messageAdapter.configCallbackValue = { param ->
            playDialogue(param)
        }
        // Appends a message coming from the adapter. When msgRv is null the item is added without
        // any notify and without setting needsRefresh.
        messageAdapter.messageCallback = {
            val wrapper = ChatMessageWrapper()
            wrapper.viewType = it.type
            wrapper.message = it
            messages.add(wrapper)
            if (msgRv != null) {
                messageAdapter.notifyItemInserted(messages.size - 1)
                msgRv.scrollToPosition(messages.size - 1)
            }
        }

        sendTv.setOnClickListener {
            // Disabling the button blocks repeat sends until one of the two callbacks runs.
            it.isEnabled = false
            // The text is captured before the request, so the user's bubble shows what was sent
            // even though the box is cleared later.
            val input = inputEt.text.toString()
            ChatRepository.sendUserMessage(
                input,
                this.javaClass.simpleName,
                object : ResultCallback<SendMessageResponse> {
                    override fun onSuccess(data: SendMessageResponse) {
                        val homePage = activity as? HomePageActivity
                        // The page may have been left before the reply, so the views may be gone.
                        inputEt?.let { editText -> homePage?.hideKeyBoard(editText) }
                        Logger.log("dialogueName=${data.data?.dialogueName} hasInfo=${data.data?.dialogueName != null && data.data?.id != null}")
                        // The button is re-enabled first, but setText("") below fires the text
                        // watcher, which disables it again because the box is now empty.
                        it.isEnabled = true
                        inputEt?.setText("")
                        // The user's own bubble is appended only after the server answers, and the
                        // failure path appends the same bubble.
                        val msg = ChatRepository.createOwnMessage(input)
                        messages.add(
                            ChatMessageWrapper().apply {
                                message = msg
                                viewType = msg.type
                            })
                        messageAdapter.notifyItemInserted(messages.size - 1)
                        msgRv?.smoothScrollToPosition(messages.size - 1)
                    }

                    override fun onFailure(code: Int, content: String) {
                        // Same outcome as success except that the keyboard stays open. The later
                        // setText("") leaves the button disabled through the watcher.
                        it.isEnabled = true
                        val msg = ChatRepository.createOwnMessage(input)
                        messages.add(
                            ChatMessageWrapper().apply {
                                message = msg
                                viewType = msg.type
                            })
                        messageAdapter.notifyItemInserted(messages.size - 1)
                        msgRv?.smoothScrollToPosition(messages.size - 1)
                        inputEt?.setText("")
                    }
                })
        }

        inputEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val input = s.toString()
                // Send is enabled for any non-empty text, including whitespace only.
                sendTv.isEnabled = input.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * 播放会话
     */
    fun playDialogue(param: QueryConfigData?): Long {
        // delay holds milliseconds from this call. Each post uses its current value, so items
        // appear in the order they are queued.
        var delay = 0L
        param?.dialogueList?.let { dialogList ->
            Logger.log("dialogueDetailList.size=" + dialogList.size)
            // index counts detail items across every dialog and is not reset per dialog.
            var index = 0
            for (dialog in dialogList) {
                dialog.dialogueDetailList?.forEach {
                    // The current index is copied so the delayed closures below see this item's
                    // value.
                    val detailIndex = index
                    if (titleTv != null) {
                        // The typing indicator shows as soon as an item is queued. The character's
                        // name replaces it when the message appears.
                        titleTv.text = "对方正在输入中..."
                    }
                    when (it.dialogueContentType) {
                        QueryConfigData.QueryConfigDetailItem.TYPE_TEXT -> {
                            val botMessage =
                                ChatRepository.createIdolMessage(it.dialogueContent ?: "")
                            // Adds a value from 1600 up to, but not including, 2560ms (jitter
                            // 0..959 + 960 + 1600 - 960). For example, a first item with jitter
                            // 300 gets delay 1900, and the pause below then brings it to 2700.
                            delay += Random.nextLong(delayJitter) + baseDelay + maxDelay - delayJitter
                            MainThreadDispatcher.postDelayed({
                                messages.add(
                                    ChatMessageWrapper().apply {
                                        message = botMessage
                                        viewType = botMessage.type
                                    })
                                messageAdapter.notifyItemInserted(messages.size - 1)
                                if (msgRv != null) {
                                    msgRv.smoothScrollToPosition(messages.size - 1)
                                    // The nickname replaces the typing indicator when the message
                                    // is shown.
                                    titleTv.text = UserSession.idol.idolNickname
                                } else {
                                    // The item is in messages but unnotified, so the next time the
                                    // page becomes visible the list is fully refreshed.
                                    needsRefresh = true
                                }
                            }, delay)
                            // Unless detailIndex equals the last dialog index, the indicator turns off at
                            // the message and back on pauseDelay later, covering the gap before
                            // the next one.
                            if (detailIndex != dialogList.size - 1) {
                                MainThreadDispatcher.postDelayed({
                                    if (titleTv != null) {
                                        titleTv.text = UserSession.idol.idolNickname
                                    }

                                    if (detailIndex != dialogList.size - 1) {
                                        MainThreadDispatcher.postDelayed({
                                            if (titleTv != null) {
                                                titleTv.text = "对方正在输入中..."
                                            }
                                        }, pauseDelay)
                                    }
                                }, delay)

                            }
                            // The pause is added after every item, so the next message comes at
                            // least 800 + 1600 = 2400ms after this one.
                            delay += pauseDelay
                        }

                        QueryConfigData.QueryConfigDetailItem.TYPE_IMAGE -> {
                            val imgMessage =
                                ChatRepository.createImageMessage(it.dialogueContent ?: "")
                            // Images use the same timing formula as text.
                            delay += Random.nextLong(delayJitter) + baseDelay + maxDelay - delayJitter
                            MainThreadDispatcher.postDelayed({
                                messages.add(
                                    ChatMessageWrapper().apply {
                                        message = imgMessage
                                        viewType = imgMessage.type
                                    })
                                messageAdapter.notifyItemInserted(messages.size - 1)
                                if (msgRv != null) {
                                    msgRv.smoothScrollToPosition(messages.size - 1)
                                    titleTv.text = UserSession.idol.idolNickname
                                } else {
                                    needsRefresh = true
                                }
                            }, delay)
                            // Same indicator rule as the text branch, with a log entry when it is
                            // skipped.
                            if (detailIndex != dialogList.size - 1) {
                                MainThreadDispatcher.postDelayed({
                                    if (titleTv != null) {
                                        titleTv.text = UserSession.idol.idolNickname
                                    }
                                    if (detailIndex != dialogList.size - 1) {
                                        MainThreadDispatcher.postDelayed({
                                            if (titleTv != null) {
                                                titleTv.text = "对方正在输入中..."
                                            }
                                            Logger.log("提醒输入状态: $detailIndex, dialogSize: ${dialogList.size}")
                                        }, pauseDelay)
                                    } else {
                                        Logger.log("已到会话末尾，无需提醒输入状态")
                                    }
                                }, delay)
                            } else {
                                Logger.log("已到会话末尾，无需提醒输入状态")
                            }
                            delay += pauseDelay
                        }
                    }
                    index++
                }

                // Buttons are posted at the current delay without adding to it, so they appear at
                // the same moment as this dialog's last detail message, queued after it.
                dialog.buttonList?.let {
                    Logger.log("buttonListSize=" + it.size)
                    for (button in it) {
                        val buttonMessage =
                            ChatRepository.buildButtonMessage(button.buttonDetailList)
                        MainThreadDispatcher.postDelayed({
                            messages.add(ChatMessageWrapper().apply {
                                message = buttonMessage
                                viewType = buttonMessage.type
                            })
                            messageAdapter.notifyItemInserted(messages.size - 1)
                            if (msgRv != null) {
                                msgRv.smoothScrollToPosition(messages.size - 1)
                                titleTv.text = UserSession.idol.idolNickname
                            } else {
                                needsRefresh = true
                            }
                        }, delay)
                    }
                }
                dialog.userScheduleTask?.let {
                    // An id of -1 means the dialog carries no real task.
                    if (it.id != -1L) {
                        var showCard = false

                        //代办事项 如果时间还没有到,需要在日历中进行记录
                        val noticeTs = it.scheduleTimeTimestamp
                        // A task whose time is still ahead goes to the calendar. One whose time
                        // has passed is shown as a card in the chat instead.
                        if (System.currentTimeMillis() < noticeTs) {
                            // With no context the method returns the delay so far, and later
                            // dialogs, top-level buttons, actions and the welcome menu are not
                            // queued.
                            val ctx = context ?: return delay
                            if (ActivityCompat.checkSelfPermission(
                                    ctx,
                                    Manifest.permission.WRITE_CALENDAR
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                Logger.log("向日历中插入待办事项，未拥有权限")
                                // The task is queued even without permission and is held until
                                // scheduleCalendarTasks runs.
                                pendingSchedules.add(it)

                                //避免多次弹出
                                if (!needPermission) {
                                    // This flag is never reset in this class, so the explanation
                                    // dialog appears at most once per fragment instance.
                                    needPermission = true

                                    val permissionDialog = ConfirmDialog(ctx)
                                    permissionDialog.setMessage("提醒待办会向您的系统日历中写入对应事件，需要相应的权限")
                                    permissionDialog.setPositiveText("知道了")
                                    permissionDialog.setSingleButtonMode(false)
                                    permissionDialog.positiveCallback = {
                                        val activity = activity
                                        if (activity != null) {
                                            // Requests both read and write calendar access.
                                            // ActivityCompat sends the result to the activity's
                                            // permission callback.
                                            ActivityCompat.requestPermissions(
                                                activity,
                                                arrayOf(
                                                    Manifest.permission.READ_CALENDAR,
                                                    Manifest.permission.WRITE_CALENDAR
                                                ), 10088
                                            )
                                        }
                                    }
                                    permissionDialog.show()
                                }

                            } else {
                                Logger.log("已有权限向日历中插入待办事项")
                                pendingSchedules.add(it)
                                // With permission already granted, the queue is written to the
                                // calendar right away.
                                scheduleCalendarTasks()
                            }
                        } else {
                            showCard = true
                        }
                        if (showCard) {
                            // The card shows the task's original text at the current delay,
                            // without adding to it.
                            val cardMessage =
                                ChatRepository.createCardMessage(it.taskOriginal)
                            MainThreadDispatcher.postDelayed({
                                messages.add(ChatMessageWrapper().apply {
                                    message = cardMessage
                                    viewType = cardMessage.type
                                })
                                messageAdapter.notifyItemInserted(messages.size - 1)
                                if (msgRv != null) {
                                    msgRv.smoothScrollToPosition(messages.size - 1)
                                    titleTv.text = UserSession.idol.idolNickname
                                } else {
                                    needsRefresh = true
                                }
                            }, delay)
                        }
                    }
                }
                // Each action is routed 2 seconds after the messages queued so far.
                dialog.actionList?.forEach {
                    activity?.let { act ->
                        ActionRouter.route(it.actionValue, act, delay + 2000)
                    }
                }
            }
        }
        //延迟显示会话中可能存在的按钮
        param?.buttonList?.forEach {
            // Top-level buttons follow every dialog and share the final delay, so they arrive
            // together with the last message.
            val finalMessage = ChatRepository.buildButtonMessage(it.buttonDetailList)
            MainThreadDispatcher.postDelayed({
                val msgWrapper = ChatMessageWrapper().apply {
                    message = finalMessage
                    viewType = finalMessage.type
                }
                messages.add(msgWrapper)
                messageAdapter.notifyItemInserted(messages.size - 1)
                if (msgRv != null) {
                    msgRv.smoothScrollToPosition(messages.size - 1)
                    titleTv.text = UserSession.idol.idolNickname
                } else {
                    needsRefresh = true
                }
            }, delay)
        }
        // Top-level actions also run 2 seconds after the final delay.
        param?.actionList?.forEach {
            activity?.let { act ->
                ActionRouter.route(it.actionValue, act, delay + 2000)
            }
        }

        if (param != null) {
            // 200ms after the last item, the title is forced back to the nickname, clearing any
            // typing indicator still showing.
            delay += 200
            MainThreadDispatcher.postDelayed({
                if (titleTv != null) {
                    titleTv.text = UserSession.idol.idolNickname
                }
            }, delay)
        }


        // The welcome menu comes 500ms after everything else. With a null param, delay is 0 and
        // the menu appears at 500ms.
        if (pendingWelcome) {
            pendingWelcome = false
            val msg = ChatRepository.buildMenuMessage()
            val wrapper = ChatMessageWrapper().apply {
                viewType = msg.type
                message = msg
            }
            MainThreadDispatcher.postDelayed({
                messages.add(wrapper)
                // This insert is notified but not scrolled to.
                if (msgRv != null) {
                    messageAdapter.notifyItemInserted(messages.size - 1)
                } else {
                    needsRefresh = true
                }
            }, delay + 500)
        }

        // Returns the total length in milliseconds of the queued sequence, not counting the
        // welcome and 2-second action offsets.
        return delay
    }

    // Guards the calendar permission dialog so it is shown at most once.
    private var needPermission: Boolean = false

    // Holds future tasks that are still waiting to be written to the system calendar.
    private var pendingSchedules = mutableListOf<QueryConfigData.UserScheduleTask>()

    private val pendingRunnables = mutableListOf<Runnable>()

    /**
     * 添加对系统日历的提醒
     */
    fun scheduleCalendarTasks() {
        Logger.log("创建系统日历提醒，待创建个数：" + pendingSchedules.size)
        // Each task is removed through the iterator after it is written, so the queue is empty at
        // the end and no task is written twice.
        val iterator = pendingSchedules.iterator()
        while (iterator.hasNext()) {
            val task = iterator.next()
            val noticeTs = task.scheduleTimeTimestamp
            // Uses the task text as both title and description, starting at the scheduled
            // timestamp.
            CalendarHelper.instance.addEventWithReminder(
                context,
                task.taskOriginal,
                task.taskOriginal,
                noticeTs,
                0
            )
            Logger.log("todoEvent:$task")
            iterator.remove()
        }
    }

    val messageAdapter = ChatMessageAdapter()

    // The single list behind the adapter. Every append in this class goes to the end of it.
    val messages = mutableListOf<ChatMessageWrapper>()

    // These constants feed the per-item formula jitter + baseDelay + maxDelay - delayJitter plus
    // pauseDelay in playDialogue.
    private val baseDelay = 960L
    private val delayJitter = 960L
    private val maxDelay = 1600L
    private val pauseDelay = 800L


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
