package com.bravevo.withme.module.comment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravevo.withme.HomePageActivity
import com.bravevo.withme.R
import com.bravevo.withme.TestSupport
import com.bravevo.withme.UserSession
import com.bravevo.withme.model.ApiConfig
import com.bravevo.withme.model.OpinionModel
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.UserModel
import com.bravevo.withme.model.response.BaseResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommentFragmentTest {
    private lateinit var rv: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout

    /** Logs in, sets an [avatar] if given, stores [count] opinions one by one, opens the home page and waits for the first load. */
    private fun open(token: String, count: Int, avatar: String = "") {
        val server = TestSupport.server()
        TestSupport.login(token)
        if (avatar.isNotEmpty()) {
            UserSession.avatar = avatar
            UserModel.editUserInfo(avatar, "", object : ResultCallback<BaseResponse<*>> {
                override fun onSuccess(result: BaseResponse<*>) {}
                override fun onFailure(code: Int, msg: String) {}
            })
            TestSupport.waitFor { server.avatar(token) == avatar }
        }
        for (i in 1..count) {
            val before = server.opinionCount(token)
            OpinionModel.submitOpinion("意见$i", object : ResultCallback<BaseResponse<Void>> {
                override fun onSuccess(result: BaseResponse<Void>) {}
                override fun onFailure(code: Int, msg: String) {}
            }, "seed")
            TestSupport.waitFor { server.opinionCount(token) > before }
        }
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        val page = home.supportFragmentManager.fragments.first { it is CommentFragment }.requireView()
        rv = page.findViewById(R.id.commentRv)
        swipe = page.findViewById(R.id.refreshLayout)
        waitIdle()
    }

    /** Lets frames, scrolling and HTTP answers run until the spinner is off. */
    private fun waitIdle() = TestSupport.waitFor { TestSupport.advance(16); !swipe.isRefreshing }

    private fun texts() = (1 until rv.adapter!!.itemCount).map { row(it, R.id.commentContentTv).text.toString() }

    private fun row(position: Int, id: Int): TextView {
        rv.scrollToPosition(position)
        TestSupport.advance(16)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /** Pulls to refresh as the user does: the spinner shows and the layout's listener runs. */
    private fun pull() {
        swipe.isRefreshing = true
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitIdle()
    }

    @Test
    fun firstLoadLoadMoreRefreshEmptyPageAndFailure() {
        open("feedback-list", 25)
        assertEquals((25 downTo 6).map { "意见$it" }, texts())
        val nickname = TestSupport.server().nickname("feedback-list")
        assertEquals(nickname, row(1, R.id.nicknameTv).text.toString())
        val head = rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.headIv)
        assertEquals(R.drawable.ic_default_head_man, shadowOf((head as android.widget.ImageView).drawable).createdFromResId)

        // Scrolled to its end, the list appends the page after the last id.
        rv.scrollToPosition(0)
        rv.smoothScrollToPosition(20)
        TestSupport.waitFor { TestSupport.advance(16); rv.adapter!!.itemCount == 26 }
        waitIdle()
        assertEquals((25 downTo 1).map { "意见$it" }, texts())

        // Refreshing replaces the list with the first page.
        pull()
        assertEquals((25 downTo 6).map { "意见$it" }, texts())

        // An empty page (a user without opinions) and a failure (no token) leave the list alone.
        TestSupport.login("feedback-nobody")
        pull()
        TestSupport.login("")
        pull()
        assertEquals(21, rv.adapter!!.itemCount)
    }

    @Test
    fun submitNeedsTextAndPutsTheNewCommentFirst() {
        val server = TestSupport.server()
        // A commenter with an avatar (signed in with QQ or WeChat): the rows load it with round corners.
        open("feedback-submit", 6, ApiConfig.baseUrl + "head.png")
        val input = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.commentContentEt)
        val button = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.commitBtn)

        button.performClick()
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled) // nothing pending: no request was sent

        input.setText("很好用")
        button.performClick()
        assertFalse(button.isEnabled)
        TestSupport.waitFor { button.isEnabled }
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast())
        assertEquals("", input.text.toString())
        assertEquals(7, server.opinionCount("feedback-submit"))
        TestSupport.advance(16)
        assertFalse(rv.canScrollVertically(-1)) // the box stays on top, the new row right under it
        assertEquals(listOf("很好用") + (6 downTo 1).map { "意见$it" }, texts())
        row(1, R.id.nicknameTv)
        val head = rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.widget.ImageView>(R.id.headIv)
        assertEquals(R.drawable.ic_default_head_man, shadowOf(head.drawable).createdFromResId) // the placeholder: no image there
    }
}
