/*
 * Binds the comment list rows: position 0 is the header holding the comment box, and every other
 * position shows one CommentInfo. Submitting from the header sends the text through OpinionModel.
 * On success it hands the text to CommentFragment.insertComment, which clears the box and prepends
 * the comment.
 */
package com.bravevo.withme.module.comment

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bravevo.withme.R
import com.bravevo.withme.base.BaseMultiTypeAdapter
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.model.OpinionModel
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.chat.CommentInfo
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.ui.HeadImageView
import com.ui.extensions.loadImageWithCorner
import org.jetbrains.anko.dip
import android.widget.EditText

internal class CommentBinder(
    private val adapter: CommentAdapter,
    private val fragment: CommentFragment,
    private val headViewType: Int,
    private val itemViewType: Int,
) : BaseMultiTypeAdapter.ItemBinder<CommentInfo> {
    /**
     * The header's item is not read; only its submit button is wired.
     */
    override fun bind(holder: BaseViewHolder, position: Int, item: CommentInfo) {
        if (position == 0) {
            /**
             * 评论框的处理
             */
            holder.getView<View>(R.id.commitBtn).setOnClickListener {

                // The text field is looked up in the fragment's view, not in the holder.
                val commentContentEt =
                    fragment.requireView().findViewById<EditText>(R.id.commentContentEt)
                val contentText = commentContentEt.text.toString()
                if (contentText.isEmpty()) {
                    Toast.makeText(
                        fragment.requireActivity(),
                        "请输入评论内容",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                // The button stays disabled until either callback runs, so further taps are
                // ignored while the request is pending; inside the callbacks, it still refers to
                // this clicked button.
                it.isEnabled = false
                OpinionModel.submitOpinion(
                    contentText,
                    object : ResultCallback<BaseResponse<Void>> {
                        override fun onSuccess(data: BaseResponse<Void>) {
                            it.isEnabled = true
                            Toast.makeText(
                                fragment.requireActivity(),
                                "评论成功",
                                Toast.LENGTH_SHORT
                            ).show()
                            fragment.insertComment(holder, contentText)
                        }

                        // On failure only the button is re-enabled; the text stays in the box and
                        // no message is shown.
                        override fun onFailure(code: Int, content: String) {
                            it.isEnabled = true
                        }
                    },
                    adapter.javaClass.simpleName,
                )
            }
        } else {
            val headIv = holder.getView<HeadImageView>(R.id.headIv)
            val nicknameTv = holder.getView<TextView>(R.id.nicknameTv)
            val commentContentTv = holder.getView<TextView>(R.id.commentContentTv)
            // Avatars get 4dp rounded corners, converted to pixels for this device.
            headIv.loadImageWithCorner(item.avatar, radius = headIv.context.dip(4))
            nicknameTv.text = item.nickname
            commentContentTv.text = item.content
            holder.convertView.requestLayout()
        }
    }
}
