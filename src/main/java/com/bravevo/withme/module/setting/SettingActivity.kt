/*
 * Builds the settings screen in code by adding an ItemListView to the layout's container and
 * filling it with a profile row and a logout row. Logout first asks UserModel. Only when that call
 * succeeds does it clear UserSession and start MainActivity in a fresh task. On failure the user
 * stays on this screen and sees a toast.
 */
package com.bravevo.withme.module.setting

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.bravevo.withme.MainActivity
import com.bravevo.withme.R
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.BaseActivity
import com.bravevo.withme.layout.createItemRightLayout
import com.bravevo.withme.layout.createText
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.UserModel
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.ui.ItemListView

/**
 * Settings: the user's avatar and nickname, and logout. Logout clears the session and returns to
 * MainActivity with the rest of the app closed.
 */
class SettingActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun setupViews() {
        super.setupViews()
        getTitleView()?.text = "设置"

        val itemListView = ItemListView(this)
        findViewById<LinearLayout>(R.id.settingContainerLl).addView(
            itemListView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )

        val profileRow = itemListView.addItemRow()
        // headId makes the head show even without an avatar (the default head is shown then).
        itemListView.createText(profileRow, "个人信息") {
            // The nickname and avatar are read from UserSession when this lambda runs.
            it.createItemRightLayout(
                defaultImageLeftTip = UserSession.nickname,
                headSrcStr = UserSession.avatar,
                headId = View.generateViewId()
            )
        }

        val logoutRow = itemListView.addItemRow()
        itemListView.createText(logoutRow, "退出登录", centerHorizontal = true, showLine = false)
            .setOnClickListener { logout() }
    }

    private fun logout() {
        UserModel.logout(javaClass.simpleName, object : ResultCallback<BaseResponse<*>> {
            override fun onSuccess(result: BaseResponse<*>) {
                // The session is cleared before MainActivity starts, so the new screen finds no
                // logged-in user.
                UserSession.clearSession()
                startActivity(Intent(this@SettingActivity, MainActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes the old task's activities, so back can't
                    // return to the logged-out user's screens.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                finish()
            }

            override fun onFailure(code: Int, msg: String) {
                // An empty server message falls back to a text that carries the code, e.g. code
                // 500 with "" gives the fallback ending in (500).
                val text = if (msg.isNotEmpty()) msg else "退出登录失败（$code）"
                Toast.makeText(this@SettingActivity, text, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
