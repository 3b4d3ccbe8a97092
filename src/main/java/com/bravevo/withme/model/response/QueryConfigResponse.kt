/*
 * Binds BaseResponse to QueryConfigData as its payload type.
 */
package com.bravevo.withme.model.response

class QueryConfigResponse : BaseResponse<QueryConfigData>() {
}
