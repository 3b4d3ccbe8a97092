/*
 * Opens WebViewActivity with its extras and checks whether SleepHelpService is switched on as an
 * accessibility service.
 */
package com.bravevo.withme.common

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import com.bravevo.withme.service.SleepHelpService
import org.jetbrains.anko.startActivity

object WebViewHelper {

    // 打开一个新的网页窗口
    fun openWebView(activity: Activity, url: String, titleName: String = "", useDynamicTitle: Boolean = false) {
        // These keys must equal WebViewActivity's WEB_URL, TITLE_NAME and USE_DYNAMIC_TITLE keys;
        // NEED_USER_HASH is not sent, so it stays false.
        activity.startActivity<WebViewActivity>(
                "WEB_URL" to url,
                "TITLE_NAME" to titleName,
                "USE_DYNAMIC_TITLE" to useDynamicTitle)
    }

    // 检查 Service 是否可用
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val service = ComponentName(context, SleepHelpService::class.java)
        val serviceEnabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        if (serviceEnabled != null) {
            // The setting is a colon-separated list of flattened component names; each is parsed
            // and compared, and a null setting returns false.
            val splitter = TextUtils.SimpleStringSplitter(':')
            splitter.setString(serviceEnabled)
            while (splitter.hasNext()) {
                val cn = ComponentName.unflattenFromString(splitter.next())
                if (cn != null && cn == service) {
                    return true
                }
            }
        }
        return false
    }
}
