package com.bravevo.withme.login

/**
 * A third-party (QQ / WeChat) account: sex is 1 男, 2 女, 0 otherwise.
 */
class ThirdLoginInfo {
    var avatar: String = ""
    var sex: Int = 0
    var nickname: String = ""
    var uid: String = ""

    override fun toString(): String {
        return "ThirdLoginInfo(uid=$uid, nickname=$nickname, sex=$sex, avatar=$avatar)"
    }
}
