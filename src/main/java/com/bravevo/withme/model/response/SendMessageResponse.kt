/*
 * QueryConfigData response, built by SendMessageRealResponse.toSendMessageResponse.
 */
package com.bravevo.withme.model.response

class SendMessageResponse : BaseResponse<QueryConfigData>() {
}
