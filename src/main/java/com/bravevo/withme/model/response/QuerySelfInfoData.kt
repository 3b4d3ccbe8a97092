/*
 * Holds the user's own setup with a character: that character's details, both nicknames, a custom
 * AI selfie and the id of the user-character config record.
 */
package com.bravevo.withme.model.response

import com.google.gson.annotations.SerializedName

class QuerySelfInfoData {
    //角色信息
    @SerializedName("characterBO")
    var character: Character? = Character()

    //角色昵称
    var charactersNickname: String? = ""

    //自定义AI自拍
    var customCharactersAvatar: String? = ""

    //用户与角色的配置表id
    var id: Long = -1

    //用户昵称
    var userNickname: String? = ""

    class Character {
        //角色的头像,用于用户展示
        var characterAvatar: String = ""

        //角色的种类,被称作品
        var characterCategory: String? = ""

        //角色的介绍,用户自定义
        var characterIntroduction: String? = null

        //角色的名字,用于用户展示
        var characterName: String? = ""

        //角色tag 角色tag，用于用户展示
        var characterTags: String? = null

        //角色声音 类似于：zh-CN-XiaococoNeural
        var characterVoice: String? = null

        //角色关注id
        var id: Long = -1
    }
}
