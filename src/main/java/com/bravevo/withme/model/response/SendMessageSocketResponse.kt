/*
 * Converts a socket reply into QueryConfigData with one dialogue entry per item.
 */
package com.bravevo.withme.model.response

class SendMessageSocketResponse {
    var data:List<SendMessageSocketDataItem> = arrayListOf()

    fun toQueryConfigData(): QueryConfigData {
        val data = QueryConfigData()
        // this.data is needed because the local data shadows the property, and items keep their
        // order.
        val dialogueList = this.data.map { item ->
            QueryConfigData.QueryConfigDetail().apply {
                // The null checks cover values that Gson may leave null despite the non-null
                // types.
                this.actionList = item?.actionList?: arrayListOf()
                this.dialogueDetailList = item?.dialogueDetailList?: arrayListOf()
                this.buttonList = item?.buttonList?: arrayListOf()
                this.userScheduleTask = item?.userScheduleTask?: QueryConfigData.UserScheduleTask()
            }
        }
        data.dialogueList.addAll(dialogueList)
        return data
    }

}
