/*
 * Describes a dialogue config. The top level and each QueryConfigDetail carry their own id, name,
 * actions and buttons. A detail also holds content items and a UserScheduleTask.
 */
package com.bravevo.withme.model.response

class QueryConfigData {

    var dialogueList: MutableList<QueryConfigDetail> = mutableListOf()

    var actionList: MutableList<QueryConfigAction> = mutableListOf()

    var buttonList: MutableList<QueryConfigButton> = mutableListOf()

    var id: Long = -1

    var dialogueName: String? = ""

    class QueryConfigDetail {
        var id: Long = -1

        var dialogueName: String? = ""

        var dialogueDetailList: MutableList<QueryConfigDetailItem> = mutableListOf()

        var actionList: MutableList<QueryConfigAction> = mutableListOf()

        var buttonList: MutableList<QueryConfigButton> = mutableListOf()

        /**
         * Starts as an empty task, with id and scheduleTimeTimestamp at -1, rather than null.
         */
        var userScheduleTask = UserScheduleTask()
    }

    class UserScheduleTask {
        var id: Long = -1

        var scheduleTime: String = ""

        var taskOriginal: String = ""

        var taskValue: String = ""

        var scheduleTimeTimestamp: Long = -1

        override fun toString(): String {
            return "UserScheduleTask(id=$id, scheduleTime='$scheduleTime', " +
                    "taskOriginal='$taskOriginal', taskValue='$taskValue', " +
                    "scheduleTimeTimestamp=$scheduleTimeTimestamp)"
        }
    }

    class QueryConfigDetailItem {

        var dialogueContent: String? = ""

        /**
         * Defaults to -1, which matches none of TYPE_TEXT, TYPE_VOICE or TYPE_IMAGE below.
         */
        var dialogueContentType: Int = -1

        var dialogueSequence: Int = -1

        var id: Long = -1

        companion object {

            const val TYPE_TEXT = 0

            const val TYPE_VOICE = 1

            const val TYPE_IMAGE = 2
        }
    }
}
