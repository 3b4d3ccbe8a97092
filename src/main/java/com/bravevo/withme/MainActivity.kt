/*
 * Flutter entry activity that registers the app's platform plugin, gates first use behind an
 * agreement dialog, and forwards to HomePageActivity once the user is logged in. Acceptance is
 * stored as a boolean through SpHelper, and until it is true the dialog shows on every launch.
 * Declining finishes the activity. Accepting stores the flag and goes home only if a session
 * exists; otherwise the Flutter UI stays. onActivityResult passes every result to the share SDK,
 * and results for two request codes also to the QQ SDK.
 */
package com.bravevo.withme

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bravevo.withme.bridge.AppFeaturePlugin
import com.bravevo.withme.common.WebViewHelper
import com.bravevo.withme.ui.ConfirmDialog
import com.bravevo.withme.util.RichTextBuilder
import com.bravevo.withme.util.SpHelper
import com.tencent.tauth.Tencent
import com.ui.extensions.getColorEx
import com.umeng.socialize.UMShareAPI
import io.flutter.embedding.android.FlutterActivity
import org.jetbrains.anko.startActivity

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 注册Flutter插件，并创建QQ实例
        flutterEngine?.dartExecutor?.binaryMessenger?.let {
            AppFeaturePlugin.register(it, this, Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext))
        }
        if (!SpHelper.getBoolean("SP_KEY_AGREE_PROTOCOL", "SP_NAME_USER_INFO", false)) {
            ConfirmDialog(this).apply {
                setNickName("用户协议与隐私协议")
                setMessage(buildAgreementText(getMessageView()))
                setNegativeText("不同意并退出")
                setPositiveText("同意")
                // Not cancelable, so the user has to choose one of the two buttons.
                setCancelable(false)
                setPositiveTextColor(this@MainActivity.getColorEx(R.color.textClickable))
                // Declining closes this activity without storing anything, so the dialog appears
                // again on the next launch.
                negativeCallback = {
                    finish()
                }
                positiveCallback = {
                    SpHelper.putBoolean("SP_KEY_AGREE_PROTOCOL", true, "SP_NAME_USER_INFO")
                    if (UserSession.isLoggedIn()) {
                        startActivity<HomePageActivity>()
                        finish()
                    }
                }
            }
        } else if (UserSession.isLoggedIn()) {
            startActivity<HomePageActivity>()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        // Only these two codes are forwarded to Tencent, together with the QQ login listener held
        // by the plugin singleton.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, AppFeaturePlugin.getOrCreateInstance().qqLoginListener)
        }
    }

    /**
     * Interleaves plain text with two clickable parts that open bundled HTML pages in a web view;
     * the dialog's message view is passed to each clickable part.
     */
    private fun buildAgreementText(textView: TextView): CharSequence {
        return RichTextBuilder()
            .append("我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读")
            .appendClickable("《隐私协议》", getColorEx(R.color.textBlue), textView, View.OnClickListener {
                WebViewHelper.openWebView(this@MainActivity, "file:///android_asset/private_protocol.html", "隐私协议")
            })
            .append("与")
            .appendClickable("《用户协议》", getColorEx(R.color.textBlue), textView, View.OnClickListener {
                WebViewHelper.openWebView(this@MainActivity, "file:///android_asset/user_protocol.html", "用户协议")
            })
            .append("内的所有条款，如您同意以上协议内容，请点击“同意”并继续，开始使用我们的产品和服务！")
            .build()
    }
}
