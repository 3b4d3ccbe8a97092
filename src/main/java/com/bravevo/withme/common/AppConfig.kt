package com.bravevo.withme.common

import com.bravevo.withme.util.SpHelper

object AppConfig {

  private val SP_KEY_IS_RELEASE = "SP_KEY_IS_RELEASE"

  private var IS_RELEASE = true

  val value: String = ""

  fun isRelease(): Boolean {
    return IS_RELEASE
  }


  fun loadReleaseFlag() {
      IS_RELEASE = SpHelper.getBoolean(SP_KEY_IS_RELEASE, defValue = true)
  }
}
