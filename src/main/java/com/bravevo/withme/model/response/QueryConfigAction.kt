/*
 * Plain holder for an action; id and actionType default to -1 until set.
 */
package com.bravevo.withme.model.response

class QueryConfigAction {
    var id: Long = -1

    var actionValue: String = ""

    var actionType: Int = -1

    override fun toString(): String {
        return "QueryConfigAction(actionType=$actionType, actionValue='$actionValue', id=$id)"
    }
}
