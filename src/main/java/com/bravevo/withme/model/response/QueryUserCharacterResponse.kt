/*
 * Response wrapper for QueryUserCharacterData that prints its payload too.
 */
package com.bravevo.withme.model.response

class QueryUserCharacterResponse : BaseResponse<QueryUserCharacterData>() {
    override fun toString(): String {
        // The payload goes on its own line, and a null one prints as null.
        return super.toString() + "\n" + data?.toString()
    }
}
