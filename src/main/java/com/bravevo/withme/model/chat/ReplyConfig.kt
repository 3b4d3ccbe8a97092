package com.bravevo.withme.model.chat

/**
 * Who a message is from, as buildUserInfo fills it. All three fields default to empty strings.
 */
class ReplyConfig {

    var userId = ""
    // 目标的头像url
    var avatar = ""
    // 目标的昵称
    var nickname = ""
}
