/*
 * Builds chat messages between the signed-in user and the current idol, stores them in one
 * ChatMessageStore, and sends the dialogue HTTP requests whose results reach callers on the main
 * thread. Each public builder fills in sender, receiver, type and a fresh id from IdGenerator,
 * then inserts the message before returning it, so callers get a message that is already stored.
 * The network methods add a query to ApiConfig.baseUrl and register the call under the caller's
 * tag with addCall. On success they pass the finished call to cancelCall before parsing. Chat
 * history is read on the IO executor and returned on the main thread.
 */
package com.bravevo.withme.model

import com.bravevo.withme.AppContext
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.http.HttpClient
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.model.chat.NewUserWelcomeFeature
import com.bravevo.withme.model.database.ChatMessageStore
import com.bravevo.withme.model.database.IdGenerator
import com.bravevo.withme.model.response.QueryConfigButton
import com.bravevo.withme.model.response.QueryConfigResponse
import com.bravevo.withme.model.response.SendMessageRealResponse
import com.bravevo.withme.model.response.SendMessageResponse
import com.bravevo.withme.util.Logger
import java.net.URLEncoder

/**
 * A single shared instance, so the store below is shared by every caller of this repository.
 */
object ChatRepository : BaseModel() {

  /**
   * Every insert, update and history load in this object goes through this one store.
   */
  private val store = ChatMessageStore()

  /**
   * The welcome menu is sent from the idol to the user and carries the six feature entries added
   * by addMenuButtons.
   */
  fun buildMenuMessage(): ChatMessage {
    val chatMessage = ChatMessage().apply {
      this.toUser = UserSession.userId
      this.fromUser = UserSession.idol.idolId
      // 1000：带功能菜单的欢迎消息
      this.type = 1000
    }
    addMenuButtons(chatMessage)
    // The id is assigned before insertMessage so the stored row already carries it.
    chatMessage.msgId = IdGenerator.nextId()
    insertMessage(chatMessage)
    return chatMessage
  }

  /**
   * Appends six unclicked features with featureId 1 to 6, and the list keeps that order.
   */
  private fun addMenuButtons(chatMessage: ChatMessage) {
    // 第一个
    val sleepFeature = NewUserWelcomeFeature().apply {
      this.hasClicked = false
      this.featureId = 1
      this.icon = "SLEEP_ICON"
      this.title = "睡眠提醒功能"
      this.content = "每天晚上准时提醒你睡觉，\n养成早睡好习惯"
    }
    val todoFeature = NewUserWelcomeFeature().apply {
      this.hasClicked = false
      this.featureId = 2
      this.icon = "TODO_ICON"
      this.title = "待办事项提醒"
      this.content = "让我来帮你记住每一件事情，会帮你设置日历并且到期提醒你的！"
    }
    val eatWhatFeature = NewUserWelcomeFeature().apply {
      this.hasClicked = false
      this.featureId = 3
      this.icon = "EAT_WAHT_ICON"
      this.title = "不知道吃什么"
      this.content = "当你不知道吃什么的时候，可以问我哦！也许我会给一些不错的建议。"
    }
    val feedbackFeature = NewUserWelcomeFeature().apply {
      this.hasClicked = false
      this.featureId = 4
      this.icon = "FEEDBACK_ICON"
      this.title = "意见反馈"
      this.content = "你想要增加什么功能或者什么角色，\n点击告诉我们！"
    }
    val writerRecruitFeature = NewUserWelcomeFeature().apply {
      this.hasClicked = false
      this.featureId = 5
      this.icon = "WRITER_RECRUIT_ICON"
      this.title = "创作者招募"
      this.content = "如果你想成为爱豆的专业写手，并且获得每条5-15元的内容奖励，请点击联系我们。"
    }
    val joinGroupFeature = NewUserWelcomeFeature().apply {
      this.hasClicked = false
      this.featureId = 6
      this.icon = "JOIN_GROUP_ICON"
      this.title = "加入用户群"
      this.content = "点这里加入用户群。"
    }
    chatMessage.newUserWelcomeFeatureList.add(sleepFeature)
    chatMessage.newUserWelcomeFeatureList.add(todoFeature)
    chatMessage.newUserWelcomeFeatureList.add(eatWhatFeature)
    chatMessage.newUserWelcomeFeatureList.add(feedbackFeature)
    chatMessage.newUserWelcomeFeatureList.add(writerRecruitFeature)
    chatMessage.newUserWelcomeFeatureList.add(joinGroupFeature)
  }

  /**
   * The message is sent from the idol to the user and keeps the given buttons in the order they
   * were passed.
   */
  fun buildButtonMessage(buttonDetailList: List<QueryConfigButton.ButtonDetail>): ChatMessage {
    val chatMessage = ChatMessage()
    if (buttonDetailList.size > 2) {
      chatMessage.type = 7
    } else {
      chatMessage.type = 6
    }
    // 写死为 7，覆盖上面的判断
    chatMessage.type = 7
    // Clearing first means the message holds exactly the given buttons, even if a new ChatMessage
    // already has entries.
    chatMessage.buttonList.clear()
    chatMessage.buttonList.addAll(buttonDetailList)
    chatMessage.toUser = UserSession.userId
    chatMessage.fromUser = UserSession.idol.idolId
    chatMessage.msgId = IdGenerator.nextId()
    insertMessage(chatMessage)
    return chatMessage
  }

  /**
   * A type 1 text message sent from the user to the idol, stored before it is returned.
   */
  fun createOwnMessage(content: String): ChatMessage {
    val chatMessage = createTextMessage(
        UserSession.userId,
        UserSession.idol.idolId,
        content)
    insertMessage(chatMessage)
    return chatMessage
  }

  /**
   * Same as createOwnMessage but sent the other way, from the idol to the user.
   */
  fun createIdolMessage(content: String): ChatMessage {
    val chatMessage = createTextMessage(
        UserSession.idol.idolId,
        UserSession.userId,
        content)
    insertMessage(chatMessage)
    return chatMessage
  }

  /**
   * Type 3 keeps the image address in url and leaves text empty.
   */
  fun createImageMessage(url: String): ChatMessage {
    val chatMessage = buildMessage(
        UserSession.idol.idolId,
        UserSession.userId,
        3,
        "",
        url
    )
    insertMessage(chatMessage)
    return chatMessage
  }

  /**
   * Type 5 keeps the content in text with an empty url. The sender is a fixed id, not the current
   * idol.
   */
  fun createCardMessage(content: String): ChatMessage {
    val chatMessage = buildMessage("-129367",
        UserSession.userId,
        5,
        content,
        "")
    insertMessage(chatMessage)
    return chatMessage
  }

  /**
   * Text messages always use type 1 and an empty url.
   */
  private fun createTextMessage(fromUser: String, toUser: String, text: String): ChatMessage {
    return buildMessage(
        fromUser,
        toUser,
        1,
        text,
        ""
    )
  }

  /**
   * Builds the message without storing it. The callers decide whether and when to insert, and each
   * call draws a new msgId.
   */
  private fun buildMessage(fromUser: String, toUser: String, type: Int, text: String, imageUrl: String): ChatMessage {
    val chatMessage = ChatMessage()
    chatMessage.toUser = toUser
    chatMessage.fromUser = fromUser
    chatMessage.type = type
    chatMessage.text = text
    chatMessage.url = imageUrl
    chatMessage.msgId = IdGenerator.nextId()
    return chatMessage
  }

  /**
   * The type value is put into the fixDialogueType query as given. The tag groups the request
   * through addCall.
   */
  fun queryConfiguration(type: String, tag: String, callBack: ResultCallback<QueryConfigResponse>) {
    val url = ApiConfig.baseUrl + "api/dialogue/configuration/queryConfiguration?fixDialogueType=$type"
    addCall(
        HttpClient.get(url,
            object : HttpClient.Callback {
              override fun onSuccess(response: HttpClient.HttpResponse) {
                // Hands the finished call to cancelCall, the counterpart of the addCall
                // registration below.
                cancelCall(response.call)
                if (response.isSuccessful) {
                  runOnMainThread {
                    // The body is parsed inside the main-thread block, so parsing does not run on
                    // the HTTP callback thread.
                    val queryResponse = parseResponse(response.body, QueryConfigResponse::class.java)
                    if (queryResponse.isSuccess) {
                      callBack.onSuccess(queryResponse)
                    } else {
                      // A failure reported by the server uses the code from the parsed body, while
                      // an HTTP error below reports the HTTP status code.
                      callBack.onFailure(queryResponse.code)
                    }
                  }
                } else {
                  runOnMainThread { callBack.onFailure(response.code) }
                }
              }

              override fun onFailure(e: HttpClient.RequestError) {
                // A transport error has no response, so toErrorCode turns its exception into the
                // code passed to the callback.
                runOnMainThread { callBack.onFailure(toErrorCode(e.exception)) }
                cancelCall(e.call)
              }
            }
        ),
        tag
    )
  }

  /**
   * Sends the user's text to the dialogue endpoint and returns the converted reply through the
   * callback.
   */
  fun sendUserMessage(message: String, tag: String, callback: ResultCallback<SendMessageResponse>) {
    // The text is URL-encoded so that reserved characters stay in the query string. For example,
    // "a b&c" becomes "a+b%26c". This overload uses the platform default charset.
    val encodedText = URLEncoder.encode(message)
    val url = ApiConfig.baseUrl + "api/dialogue/dialogue/receiveUserMessage?userMessage=$encodedText"
    addCall(
        HttpClient.get(url, object : HttpClient.Callback {
          override fun onSuccess(response: HttpClient.HttpResponse) {
            cancelCall(response.call)
            if (response.isSuccessful) {
              // The body is parsed here on the HTTP callback thread, and only the result is passed
              // to the main thread.
              val sendMessageResponse = parseResponse(response.body, SendMessageRealResponse::class.java)
              runOnMainThread {
                if (sendMessageResponse.isSuccess) {
                  // The server reply type is converted to SendMessageResponse before it reaches
                  // the caller.
                  callback.onSuccess(sendMessageResponse.toSendMessageResponse())
                } else {
                  callback.onFailure(sendMessageResponse.code)
                }
              }
            } else {
              runOnMainThread { callback.onFailure(response.code) }
            }
          }

          override fun onFailure(e: HttpClient.RequestError) {
            runOnMainThread { callback.onFailure(toErrorCode(e.exception)) }
          }
        }),
        tag
    )
  }

  /**
   * Reports a scene id to the server. No result is passed back to the caller.
   */
  fun sendSceneId(id: String, tag: String) {
    val url = ApiConfig.baseUrl + "api/dialogue/dialogue/receiveSceneId?sceneId=$id"
    addCall(
        HttpClient.get(url,
            object : HttpClient.Callback {
              override fun onSuccess(response: HttpClient.HttpResponse) {
                cancelCall(response.call)
                if (response.isSuccessful) {
                  val queryResponse = parseResponse(response.body, QueryConfigResponse::class.java)
                  runOnMainThread { queryResponse.isSuccess }
                } else {
                  runOnMainThread { }
                }
              }

              override fun onFailure(e: HttpClient.RequestError) {
                runOnMainThread { }
              }
            }
        ),
        tag
    )
  }

  /**
   * Works like queryConfiguration, but the id goes into the sceneDetailId query and the body is
   * parsed before the switch to the main thread.
   */
  fun querySceneDetail(id: String, tag: String, callback: ResultCallback<QueryConfigResponse>) {
    val url = ApiConfig.baseUrl + "api/dialogue/dialogue/receiveSceneDetailId?sceneDetailId=$id"
    addCall(
        HttpClient.get(url,
            object : HttpClient.Callback {
              override fun onSuccess(response: HttpClient.HttpResponse) {
                cancelCall(response.call)
                if (response.isSuccessful) {
                  val queryResponse = parseResponse(response.body, QueryConfigResponse::class.java)
                  runOnMainThread {
                    if (queryResponse.isSuccess) {
                      callback.onSuccess(queryResponse)
                    } else {
                      callback.onFailure(queryResponse.code)
                    }
                  }
                } else {
                  runOnMainThread { callback.onFailure(response.code) }
                }
              }

              override fun onFailure(e: HttpClient.RequestError) {
                runOnMainThread { callback.onFailure(toErrorCode(e.exception)) }
              }
            }
        ),
        tag
    )
  }

  /**
   * Updates a message that is already stored, such as a welcome menu after a feature is clicked.
   * New messages go through insertMessage.
   */
  fun saveMessage(chatMessage: ChatMessage) {
    store.updateMessage(chatMessage)
  }

  fun loadChatHistory(callback: ResultCallback<List<ChatMessage>>) {
    // Reading from the store is kept off the caller's thread; the result is delivered through
    // runOnMainThread.
    AppContext.ioThreadLazy.value.execute(Runnable {
      val messageList = store.loadMessages()
      runOnMainThread {
        // Type 1000 welcome messages have their feature entries logged. The list itself is passed
        // on unchanged and in the order it was loaded.
        for (message in messageList) {
          if (message.type == 1000) {
            for (feature in message.newUserWelcomeFeatureList) {
              Logger.log(feature)
            }
          }
        }
        callback.onSuccess(messageList)
      }
    })
  }

  /**
   * Every builder above calls this, so a message is stored as soon as it is created.
   */
  fun insertMessage(chatMessage: ChatMessage) {
    store.insertMessage(chatMessage)
  }

}
