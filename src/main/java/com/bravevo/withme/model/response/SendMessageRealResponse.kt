/*
 * Holds the raw send-message reply and rebuilds it as a SendMessageResponse.
 */
package com.bravevo.withme.model.response

class SendMessageRealResponse : BaseResponse<SendMessageResponseData>() {

    fun toSendMessageResponse(): SendMessageResponse {
        val response = SendMessageResponse()
        response.code = code
        response.message = message
        // A null payload stays null instead of becoming empty config data.
        response.data = data?.toQueryConfigData()
        return response
    }
}
