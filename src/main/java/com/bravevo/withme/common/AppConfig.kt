package com.bravevo.withme.common

import com.bravevo.withme.util.SpHelper

object AppConfig {

  private val SP_KEY_IS_RELEASE = "SP_KEY_IS_RELEASE"

  private val SP_KEY_API_HOST = "SP_KEY_API_HOST"

  private var IS_RELEASE = true

  /** Server host from the setting SP_KEY_API_HOST; empty keeps ApiConfig's fixed addresses. */
  var apiHost = ""
    private set

  val value: String = ""

  /** Prefix of the per-user chat database file; the user id follows it. */
  val dbName = "withme_chat_"

  fun isRelease(): Boolean {
    return IS_RELEASE
  }


  fun loadReleaseFlag() {
      IS_RELEASE = SpHelper.getBoolean(SP_KEY_IS_RELEASE, defValue = true)
      apiHost = SpHelper.getString(SP_KEY_API_HOST)
  }
}
