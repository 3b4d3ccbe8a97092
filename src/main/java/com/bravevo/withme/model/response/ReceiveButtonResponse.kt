/*
 * Response wrapper whose data payload is a QueryConfigData.
 */
package com.bravevo.withme.model.response

class ReceiveButtonResponse : BaseResponse<QueryConfigData>() {
}
