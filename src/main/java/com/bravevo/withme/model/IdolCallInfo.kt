/*
 * Holds the idol's ID, nickname, avatar and two call-direction message targets, plus a nickname
 * presence check and a one-line text dump.
 */
package com.bravevo.withme.model

// 明星打电话表
class IdolCallInfo {
    //明星ID
    var idolId = ""

    //明星昵称
    var idolNickname = ""

    //明星头像
    var idolAvatar = ""

    //消息对象，用户打明星
    var callUser = ""

    //消息对象，明星打用户
    var userCallIdol = ""

    //明星昵称不为空
    fun hasIdolNickname(): Boolean {
        return idolNickname.isNotEmpty()
    }

    override fun toString(): String {
        return "idolId=$idolId, idolNickname=$idolNickname, idolAvatar=$idolAvatar" +
                ", callUser=$callUser, userCallIdol=$userCallIdol"
    }
}
