/*
 * One socket message chunk: AI actions, choice buttons, message lines and a schedule-task setting,
 * each non-null by default.
 */
package com.bravevo.withme.model.response

class SendMessageSocketDataItem {
    //ai动作
    var actionList: MutableList<QueryConfigAction> = arrayListOf()
    //选择
    var buttonList: MutableList<QueryConfigButton> = arrayListOf()
    //消息
    var dialogueDetailList: MutableList<QueryConfigData.QueryConfigDetailItem> = arrayListOf()
    //是否启动日程
    var userScheduleTask: QueryConfigData.UserScheduleTask = QueryConfigData.UserScheduleTask()
}
