/*
 * Reshapes a send-message payload into QueryConfigData. The id, name, actions and buttons are
 * copied across, and the flat dialogue items are split into dialogue entries.
 */
package com.bravevo.withme.model.response

/**
 * 必须把发送消息的response数据映射成配置的数据
 */
class SendMessageResponseData {
    var id:Long=-1L
    var actionList:MutableList<QueryConfigAction> = arrayListOf()
    var buttonList:MutableList<QueryConfigButton> = arrayListOf()
    var dialogueName:String? = ""
    var dialogueDetailList: List<QueryConfigData.QueryConfigDetailItem> = arrayListOf()

    /**
     * 映射成配置的数据
     */
    fun toQueryConfigData(): QueryConfigData {
        val data = QueryConfigData()
        data.id = this.id
        data.dialogueName = this.dialogueName
        data.actionList = this.actionList
        data.buttonList = this.buttonList
        // Each item becomes its own entry holding only that item, so three items give three
        // entries.
        val dialogueList = dialogueDetailList.map { detail ->
            QueryConfigData.QueryConfigDetail().apply {
                id = detail.id
                // The label takes this object's name, because a bare dialogueName here means the
                // new entry's field.
                this.dialogueName = this@SendMessageResponseData.dialogueName
                dialogueDetailList.add(detail)
            }
        }
        data.dialogueList.addAll(dialogueList)
        return data
    }


}
