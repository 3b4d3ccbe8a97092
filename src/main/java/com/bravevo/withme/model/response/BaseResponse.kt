package com.bravevo.withme.model.response

/**
 * Common wrapper of every server reply: a result code, a message and the typed payload. The public
 * no-arg constructor lets Gson and Class.newInstance() build it (and its subclasses).
 */
open class BaseResponse<T> {
    var code: Int = 0
    var message: String = ""
    var data: T? = null

    /**
     * The server marks a successful request with code 200.
     */
    val isSuccess: Boolean
        get() = code == 200

    /**
     * Code and message only; subclasses add their payload themselves.
     */
    override fun toString(): String {
        return "BaseResponse(code=$code, message=$message)"
    }

    companion object {
        /**
         * A fresh success reply without payload.
         */
        fun successBaseResp(): BaseResponse<Void> {
            return BaseResponse<Void>().apply {
                code = 200
                message = "success"
            }
        }
    }
}
