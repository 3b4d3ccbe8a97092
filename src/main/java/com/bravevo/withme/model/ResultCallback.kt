/*
 * Receives one request's outcome: a typed result, or an error code with an optional message.
 */
package com.bravevo.withme.model

interface ResultCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(
        code: Int,
        msg: String = ""
    )
}
