/*
 * Describes a button and its detail entries, each with a nested Action; ChatMessageStore saves and
 * restores ButtonDetail as JSON for message types 6 and 7.
 */
package com.bravevo.withme.model.response

import com.google.gson.annotations.SerializedName

class QueryConfigButton {

    var id: Long = -1

    var buttonName: String = ""

    var buttonDetailList: MutableList<ButtonDetail> = mutableListOf()

    class ButtonDetail {

        var buttonDetailName: String = ""

        var id: Long = -1

        // Gson fills this field from the JSON key actionBO.
        @SerializedName("actionBO")
        var action: Action? = Action()

        var hasUserClicked: Int = 1

        override fun toString(): String {
            return "ButtonDetail(buttonDetailName='$buttonDetailName', " +
                    "id=$id, action=$action)"
        }

        // hasUserClicked starts at 1, which reads as not clicked; any other value, 0 included,
        // counts as clicked.
        fun isUserClicked(): Boolean

        {
            return hasUserClicked != 1
        }
    }

    class Action {

        var actionType: Int = 0

        var id: Long = -1

        var actionValue: String = ""
    }
}
