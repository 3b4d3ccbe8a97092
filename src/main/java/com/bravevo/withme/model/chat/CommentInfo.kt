/*
 * Holds one comment with its author's id, nickname and avatar, and id defaults to -1 until it is
 * set.
 */
package com.bravevo.withme.model.chat

data class CommentInfo(
    var id: Long = -1,
    var commentUserId: String = "",
    var nickname: String = "",
    var avatar: String = "",
    var content: String = ""
) {

    override fun toString(): String {
        return "CommentInfo(id=$id, commentUserId=$commentUserId, nickname=$nickname, avatar=$avatar, content=$content)"
    }
}
