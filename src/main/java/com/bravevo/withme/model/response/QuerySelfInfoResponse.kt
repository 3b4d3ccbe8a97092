/*
 * Response wrapper whose data payload is a QuerySelfInfoData.
 */
package com.bravevo.withme.model.response

class QuerySelfInfoResponse : BaseResponse<QuerySelfInfoData>() {
}
