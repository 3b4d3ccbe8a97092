/*
 * Subclass of Umeng's WeChat callback activity that adds no behavior of its own.
 */
package com.bravevo.withme.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity()
