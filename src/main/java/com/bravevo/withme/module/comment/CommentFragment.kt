/*
 * Hosts the comment list: a header row with the comment box, followed by comments loaded page by
 * page from OpinionModel. initViews builds the adapter and starts the first load. Pull-to-refresh
 * reloads from id 0, and the scroll listener added in initData asks for the next page when
 * scrolling stops at the bottom. fetchComments refills the comments list for a first page or
 * appends to it for later pages, notifying the adapter with positions shifted by one for the
 * header. insertComment prepends a comment the user just posted.
 */
package com.bravevo.withme.module.comment

import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravevo.withme.R
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.BaseFragment
import com.bravevo.withme.base.BaseMultiTypeAdapter
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.model.OpinionModel
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.chat.CommentInfo
import com.bravevo.withme.model.response.QueryCommentResponse
import com.bravevo.withme.util.Logger

class CommentFragment : BaseFragment() {
    /**
     * Set while a request is in flight; the scroll listener skips loading while it is true.
     */
    private var loading: Boolean = false
    private var adapter: BaseMultiTypeAdapter<CommentInfo>? = null
    private var lastCommentId: Long = 0
    private val comments: MutableList<CommentInfo> = mutableListOf()
    private var firstLoad = false


    /**
     * A refresh always requests the first page of 20 comments.
     */
    private val refreshListener = SwipeRefreshLayout.OnRefreshListener {
        fetchComments(0L, 20)
    }

    override fun initViews() {
        super.initViews()

        val refreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener(refreshListener)
        // Types 1 and 2 must match the head and item types registered below and passed to
        // CommentBinder, which treats position 0 as the header.
        val commentAdapter = CommentAdapter(
            1,
            2
        )
        // The adapter is given this fragment's comments list; fetchComments and insertComment
        // change that list and then only notify the adapter.
        commentAdapter.items = comments
        commentAdapter.headerItem = CommentInfo()
        commentAdapter.addHeadViewType(
            1,
            R.layout.item_comment_head,
            BaseViewHolder::class.java
        )
        commentAdapter.register(
            2, R.layout.item_comment,
            BaseViewHolder::class.java
        )
        commentAdapter.itemBinder =
            CommentBinder(
                commentAdapter,
                this,
                1,
                2,
            )
        adapter = commentAdapter
        val commentRv = requireView().findViewById<RecyclerView>(R.id.commentRv)
        commentRv.adapter = adapter
        commentRv.layoutManager = LinearLayoutManager(context)
        adapter?.notifyDataSetChanged()
        // Shows the spinner and runs the first load directly, since setting isRefreshing does not
        // call the listener.
        refreshLayout.isRefreshing = true
        firstLoad = true
        refreshListener.onRefresh()
    }



    override fun getLayoutId(): Int = R.layout.fragment_comment

    override fun initData() {
        super.initData()

        requireView().findViewById<RecyclerView>(R.id.commentRv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Runs only when scrolling stops at the end of the list (it cannot scroll
                    // further down). It asks for the page after the last loaded id, or 0 when
                    // nothing is loaded, which reloads the first page.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (loading) {
                            return
                        }
                        if (!requireView().findViewById<RecyclerView>(R.id.commentRv)
                                .canScrollVertically(1)
                        ) {
                            lastCommentId =
                                if (comments.isNotEmpty()) comments.last().id
                                else 0L
                            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing =
                                true
                            fetchComments(lastCommentId, 20)
                        }
                    }
                }
            })
    }

    private fun fetchComments(lastId: Long, count: Int) {
        Logger.log("lastCommentId=$lastId")
        loading = true
        OpinionModel.queryUserOptions(
            if (lastId == -1L) 0 else lastId, count,
            activity?.javaClass?.simpleName ?: "",
            object : ResultCallback<QueryCommentResponse> {
                override fun onSuccess(data: QueryCommentResponse) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing =
                        false
                    loading = false
                    // A missing data or page list returns here, after the spinner and loading flag
                    // are already reset; a null user gives empty strings.
                    val pageList: MutableList<CommentInfo> =
                        data.data?.pageList?.map {
                            CommentInfo(
                                it.id,
                                it.user?.userKey ?: "",
                                it.user?.userNickname ?: "",
                                it.user?.userAvatar ?: "",
                                it.opinion,
                            )
                        }?.toMutableList() ?: return
                    // An empty page leaves the current list unchanged, even on refresh.
                    if (pageList.isEmpty()) {
                        return
                    }
                    // lastId 0 marks a first page, which replaces all loaded comments.
                    if (lastId == 0L) {
                        comments.clear()
                        comments.addAll(pageList)
                        adapter?.let {
                            it.notifyItemRangeChanged(1, comments.size)
                            it.notifyDataSetChanged()
                        }
                    } else {
                        val oldSize = comments.size
                        // Adapter positions are the list index plus one for the header. Example:
                        // with 20 comments loaded, a page of 20 is inserted at positions 21 to 40.
                        val firstNewPosition = oldSize + 1
                        comments.addAll(pageList)
                        adapter?.notifyItemRangeInserted(firstNewPosition, pageList.size)
                    }
                }

                // Failure only stops the spinner and clears loading, so the next idle scroll at
                // the bottom retries.
                override fun onFailure(code: Int, content: String) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing =
                        false
                    loading = false
                }
            }
        )
    }

    /**
     * Called from CommentBinder after a successful submit; the holder is the header row, whose
     * text field is cleared.
     */
    internal fun insertComment(holder: BaseViewHolder, content: String) {
        holder.getView<EditText>(R.id.commentContentEt).setText("")
        // The local comment has id 0. If it is the only comment, a bottom scroll then requests
        // from id 0 and so reloads the first page.
        comments.add(
            0,
            CommentInfo(
                id = 0,
                commentUserId = UserSession.userId,
                nickname = UserSession.nickname,
                avatar = UserSession.avatar,
                content = content
            )
        )
        // The header is at position 0, so the new first comment is row 1.
        adapter?.notifyItemInserted(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
