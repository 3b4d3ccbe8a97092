package com.bravevo.withme.model.chat

/**
 * buildUserInfo stores the user id in label. All three fields default to empty strings.
 */
class ReplyConfig {

    var label = ""
    // value 字段用来表示目标的头像url
    var value = ""
    // target 字段用来表示目标的昵称
    var target = ""
}
