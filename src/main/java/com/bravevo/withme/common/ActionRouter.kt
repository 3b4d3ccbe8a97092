/*
 * Turns action strings into in-app effects: opening the tomato clock screen, showing a sleep-time
 * picker, posting a feedback event, showing a reminder dialog, or sending a scene change to the
 * chat repository. route first matches the whole action string exactly, then checks prefixes, so
 * actions that carry a query, such as a dialog with a content parameter, are handled in the second
 * stage. Only the tomato clock work is wrapped in a Runnable and posted through
 * MainThreadDispatcher; the other effects run during the call.
 */
package com.bravevo.withme.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bravevo.withme.AppContext
import com.bravevo.withme.UserSession
import com.bravevo.withme.model.ChatRepository
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.UserModel
import com.bravevo.withme.model.response.QueryConfigResponse
import com.bravevo.withme.module.tomatoclock.TomatoClockActivity
import com.bravevo.withme.tag.TagMarker
import com.bravevo.withme.ui.ConfirmDialog
import com.bravevo.withme.util.Logger
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import java.util.Calendar

object ActionRouter {

  fun route(action: String, context: Context = AppContext.app,
            delayMillis: Long = 0L) {
    // A delayed route runs whole once its delay has passed, not only the tomato clock part.
    if (delayMillis > 0) {
      // Re-enters route with the default delay of 0, so the second call skips this branch and does
      // the actual work.
      MainThreadDispatcher.postDelayed(Runnable { route(action, context) }, delayMillis)
      return
    }
    var runnable =
        Runnable {

        }
    // Adds a leading slash when it is missing, so "action/show/dialog?content=hi" is parsed as
    // "/action/show/dialog?content=hi" and its query is read from uri below.
    val uri = if (action.startsWith("/")) Uri.parse(action) else Uri.parse("/$action")
    when (action) {
      "action/show/dialog", "action/dinner/food"
      -> {

      }

      "action/tomato_clock", "action/open/tomato_clock"
      -> {
        runnable = TomatoClockLauncher(context)
      }

      "action/sleep/time"
      -> {
        val pickerBuilder = TimePickerBuilder(context, OnTimeSelectListener { date, _ ->
          Logger.debug(date.time)

          UserSession.setSleepTime(date.time)
          UserModel.updateRemindTime(date)
        }).setTitleText("设置入睡时间")
        val startDate = Calendar.getInstance()
        // Calendar months are zero-based, so this lower bound is February 1, 1900; the upper bound
        // is the current moment.
        startDate.set(1900, 1, 1, 0, 0, 0)
        pickerBuilder.setRangDate(startDate, Calendar.getInstance())
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .build().show()
      }

      "action/open/feedback"
      -> {
        EventBus.getDefault().post(TagMarker())
      }
    }

    // 提醒
    if (action.startsWith("action/show/dialog")) {
      val content = uri.getQueryParameter("content")
      if (!content.isNullOrEmpty()) {

        // getQueryParameter has decoded it already; a second decode would turn '+' into a space.
        if (context is Activity) {
          // Only an Activity context gets the dialog; the default application context shows
          // nothing.
          val dialog = ConfirmDialog(context)
          dialog.setMessage(content)
          dialog.setPositiveText("知道了")
          dialog.setSingleButtonMode(true)
          dialog.show()
        }
      }

    } else if (action.startsWith("action/switch/environment") && !action.startsWith("action/switch/environmentDetail")) {
      // 切换场景
      val sceneId = uri.getQueryParameter("environmentId")
      // Reached only for plain environment actions: the condition above excludes
      // environmentDetail, whose name begins with the same prefix.
      if (!sceneId.isNullOrEmpty()) {
        ChatRepository.sendSceneId(sceneId, "ChatFragment")
      }

    } else if (action.startsWith("action/switch/environmentDetail")) {
      // 切换场景
      val sceneId = uri.getQueryParameter("environmentDetailId")
      if (!sceneId.isNullOrEmpty()) {
        ChatRepository.querySceneDetail(sceneId, "ChatFragment", EmptyQueryConfigCallback())
      }
    }

    // Posted with delayMillis, which is zero or negative here; for actions other than the tomato
    // clock the runnable is empty.
    MainThreadDispatcher.postDelayed(runnable, delayMillis )
  }

  private class TomatoClockLauncher(private val context: Context) : Runnable {
    override fun run() {
      if (context is Activity) {
        context.startActivity<TomatoClockActivity>()
      } else {
        // A non-Activity context has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK here.
        val intent = Intent(context, TomatoClockActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
    }
  }

  class EmptyQueryConfigCallback : ResultCallback<QueryConfigResponse> {
    override fun onSuccess(data: QueryConfigResponse) {

    }

    override fun onFailure(code: Int, content: String) {

    }
  }

}
