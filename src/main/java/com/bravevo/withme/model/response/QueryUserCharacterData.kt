/*
 * Flat character record from the user-character query, where each field starts empty or -1.
 */
package com.bravevo.withme.model.response

class QueryUserCharacterData {
    //角色的头像,用于用户展示
    var characterAvatar: String? = ""

    //角色的种类,被称作品
    var characterCategory: String? = ""

    //角色的介绍,用户自定义
    var characterIntroduction: String? = ""

    //角色的名字,用于用户选择
    var characterName: String? = ""

    //角色id
    var id: Long? = -1

    /**
     * Every string field is wrapped in quotes, so a null one prints as 'null'.
     */
    override fun toString(): String {
        return "QueryUserCharacterData(characterAvatar='$characterAvatar', characterCategory='$characterCategory', characterIntroduction='$characterIntroduction', characterName='$characterName', id=$id)"
    }
}
