/*
 * Holds one page of comments, each with an optional author, plus a totalCount.
 */
package com.bravevo.withme.model.response

class CommentData {

    val pageList = mutableListOf<CommentItem>()

    var totalCount = 0L

    class CommentItem {
        var id: Long = -1

        var opinion: String = ""
        /**
         * Starts as an empty User and is null only if null is assigned.
         */
        var user: User? = User()

        override fun toString(): String {
            return "CommentItem(id=$id, opinion='$opinion')"
        }
    }

    class User {

        var userKey: String? = ""

        var userAvatar: String? = ""

        var userNickname: String? = ""
    }

    override fun toString(): String {
        return "CommentData(pageList=$pageList, totalCount=$totalCount)"
    }
}
