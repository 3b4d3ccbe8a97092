/*
 * Gives adapter position 0 the header view type and every other position the item view type passed
 * in.
 */
package com.bravevo.withme.module.comment

import com.bravevo.withme.base.BaseMultiTypeAdapter
import com.bravevo.withme.model.chat.CommentInfo

class CommentAdapter(
    private val headViewType: Int,
    private val itemViewType: Int,
) : BaseMultiTypeAdapter<CommentInfo>() {
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headViewType else itemViewType
    }
}
